// Script library that ScriptFactory evaluates before every transform script.
// ScriptMapping binds apiFactory, debugShell, db and logger, then calls initStandardObjects
// once the transform script is loaded.
function initStandardObjects() {
}
