/*
 * Reads a properties description of a folder tree and builds that tree through an EMAFactory.
 * initConfig loads a list of content files, a slash-separated root path and one LevelDefinition
 * per depth. execute then creates the root path folders and passes the deepest one to
 * processLevel, which recursively creates each level's folders and documents beneath it. All
 * documents draw on the same file list through a rolling counter, so content is assigned
 * round-robin in creation order. The keys read are file.count, file.<i>, rootpath, level.count and
 * the level.<n>.* entries.
 */
package com.weldero.monorail.tools.testtools;

import com.weldero.monorail.api.Document;
import com.weldero.monorail.api.EMAFactory;
import com.weldero.monorail.api.Folder;
import com.weldero.monorail.api.attributes.RepeatingAttributeSet;
import com.weldero.monorail.api.attributes.SingleAttributeSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

public class ObjectGeneratorConfig {

    /**
     * Number of file.<i> entries read; when it is zero, rollingCounter stays -1 and documents are
     * given a null content entry.
     */
    private int fileCount = 0;
    private ArrayList<String> fileList = new ArrayList<String>();
    /**
     * Index of the next fileList entry that getNextFileListEntry hands out, or -1 when no files
     * were configured.
     */
    private int rollingCounter = -1;
    private String rootPath = null;
    private int levelCount = 0;
    /**
     * Holds one entry per depth. Index 0 describes what is created directly under the root path,
     * index 1 what is created inside each level-0 folder, and so on.
     */
    private ArrayList<LevelDefinition> levels = new ArrayList<LevelDefinition>();

    /**
     * Settings for one depth of the tree, taken from the level.<n>.* keys. A foldername makes the
     * level create folders and a docname makes it create documents; a level can have both.
     */
    public class LevelDefinition {

        private String folderName;
        private int folderCount;
        private String folderType;
        private SingleAttributeSet folderSngl = new SingleAttributeSet();
        private RepeatingAttributeSet folderRptg = new RepeatingAttributeSet();
        private String docName;
        private int docCount;
        private String docType;
        private SingleAttributeSet docSngl = new SingleAttributeSet();
        private RepeatingAttributeSet docRptg = new RepeatingAttributeSet();
        private LevelDefinition parent = null;

        public LevelDefinition(Properties props, int level) {
            // See if there's a folder name defined (don't care if any of the other config is there...)
            folderName = props.getProperty("level." + level + ".foldername");
            // foldercount and foldertype are read only when foldername is present, and foldercount
            // must then hold an integer or parseInt throws NumberFormatException.
            if ((hasFolders())) {
                folderCount = Integer.parseInt(props.getProperty("level." + level + ".foldercount"));
                folderType = props.getProperty("level." + level + ".foldertype");
                // Go through the props looking for any folderprop properties
                for (Object key : props.keySet()) {
                    String keyName = (String) key;
                    // level.<n>.folderprop.<name> keys become single-valued attributes and
                    // level.<n>.folderprops.<name> keys become repeating ones. The trailing dot in
                    // each prefix keeps the two apart and stops level 1 from matching level 10
                    // keys.
                    if (keyName.startsWith("level." + level + ".folderprop.")) {
                        // The attribute name is the text after the last dot, e.g.
                        // level.0.folderprop.title gives title.
                        String propName = keyName.substring(keyName.lastIndexOf(".") + 1);
                        folderSngl.put(propName, props.getProperty(keyName));
                    }
                    if (keyName.startsWith("level." + level + ".folderprops.")) {
                        String propName = keyName.substring(keyName.lastIndexOf(".") + 1);
                        folderRptg.put(propName, props.getProperty(keyName));
                    }
                }
            }

            docName = props.getProperty("level." + level + ".docname");
            // Documents follow the same pattern as folders: doccount and doctype are read only
            // when docname is set, and docprop/docprops keys fill the single and repeating sets.
            if ((hasDocuments())) {
                docCount = Integer.parseInt(props.getProperty("level." + level + ".doccount"));
                docType = props.getProperty("level." + level + ".doctype");
                // Go through the props looking for any docprop properties
                for (Object key : props.keySet()) {
                    String keyName = (String) key;
                    if (keyName.startsWith("level." + level + ".docprop.")) {
                        String propName = keyName.substring(keyName.lastIndexOf(".") + 1);
                        docSngl.put(propName, props.getProperty(keyName));
                    }
                    if (keyName.startsWith("level." + level + ".docprops.")) {
                        String propName = keyName.substring(keyName.lastIndexOf(".") + 1);
                        docRptg.put(propName, props.getProperty(keyName));
                    }
                }
            }
        }

        /**
         * Whether a name is present decides if the level creates folders, not whether the count is
         * positive; a name with a count of 0 creates none.
         */
        public boolean hasFolders() {
            return (folderName != null);
        }

        public boolean hasDocuments() {
            return (docName != null);
        }

        public void setParent(LevelDefinition parent) {
            this.parent = parent;
        }

        public LevelDefinition getParent() {
            return (parent);
        }

        /**
         * Gets the folderName
         * @return folderName
         */
        public String getFolderName() {
            return folderName;
        }

        /**
         * Sets the folderName
         * @param folderName folderName
         */
        public void setFolderName(String folderName) {
            this.folderName = folderName;
        }

        /**
         * Gets the folderCount
         * @return folderCount
         */
        public int getFolderCount() {
            return folderCount;
        }

        /**
         * Sets the folderCount
         * @param folderCount folderCount
         */
        public void setFolderCount(int folderCount) {
            this.folderCount = folderCount;
        }

        /**
         * Gets the folderType
         * @return folderType
         */
        public String getFolderType() {
            return folderType;
        }

        /**
         * Sets the folderType
         * @param folderType folderType
         */
        public void setFolderType(String folderType) {
            this.folderType = folderType;
        }

        /**
         * Gets the folderSngl
         * @return folderSngl
         */
        public SingleAttributeSet getFolderSingleAttributeSet() {
            return folderSngl;
        }

        /**
         * Sets the folderSngl
         * @param folderSngl folderSngl
         */
        public void setFolderSingleAttributeSet(SingleAttributeSet folderSngl) {
            this.folderSngl = folderSngl;
        }

        /**
         * Gets the folderRptg
         * @return folderRptg
         */
        public RepeatingAttributeSet getFolderRepeatingAttributeSet() {
            return folderRptg;
        }

        /**
         * Sets the folderRptg
         * @param folderRptg folderRptg
         */
        public void setFolderRepeatingAttributeSet(RepeatingAttributeSet folderRptg) {
            this.folderRptg = folderRptg;
        }

        /**
         * Gets the docName
         * @return docName
         */
        public String getDocName() {
            return docName;
        }

        /**
         * Sets the docName
         * @param docName docName
         */
        public void setDocName(String docName) {
            this.docName = docName;
        }

        /**
         * Gets the docCount
         * @return docCount
         */
        public int getDocCount() {
            return docCount;
        }

        /**
         * Sets the docCount
         * @param docCount docCount
         */
        public void setDocCount(int docCount) {
            this.docCount = docCount;
        }

        /**
         * Gets the docType
         * @return docType
         */
        public String getDocType() {
            return docType;
        }

        /**
         * Sets the docType
         * @param docType docType
         */
        public void setDocType(String docType) {
            this.docType = docType;
        }

        /**
         * Gets the docSngl
         * @return docSngl
         */
        public SingleAttributeSet getDocSingleAttributeSet() {
            return docSngl;
        }

        /**
         * Sets the docSngl
         * @param docSngl docSngl
         */
        public void setDocSingleAttributeSet(SingleAttributeSet docSngl) {
            this.docSngl = docSngl;
        }

        /**
         * Gets the docRptg
         * @return docRptg
         */
        public RepeatingAttributeSet getDocRepeatingAttributeSet() {
            return docRptg;
        }

        /**
         * Sets the docRptg
         * @param docRptg docRptg
         */
        public void setDocRepeatingAttributeSet(RepeatingAttributeSet docRptg) {
            this.docRptg = docRptg;
        }
    }

    public ObjectGeneratorConfig(Properties props) {
        initConfig(props);
    }

    /**
     * Loads the properties from the file. On an IOException the stack trace is printed and every
     * field keeps its default: no files, no root path and no levels.
     */
    public ObjectGeneratorConfig(File file) {
        try (FileInputStream fis = new FileInputStream(file)) {
            Properties props = new Properties();
            props.load(fis);
            initConfig(props);
        } catch (IOException ioexc) {
            ioexc.printStackTrace();
        }
    }

    /**
     * Behaves like the File constructor but takes a path name.
     */
    public ObjectGeneratorConfig(String fileName) {
        try (FileInputStream fis = new FileInputStream(fileName)) {
            Properties props = new Properties();
            props.load(fis);
            initConfig(props);
        } catch (IOException ioexc) {
            ioexc.printStackTrace();
        }
    }

    private void initConfig(Properties props) {
        // file.count must be present and hold an integer. Each file.<i> for i below that count is
        // added in order, and a missing entry is stored as null.
        fileCount = Integer.parseInt(props.getProperty("file.count"));
        for (int i = 0; i < fileCount; i++) {
            fileList.add(props.getProperty("file." + i));
        }
        // The rolling counter is armed only when there is at least one file.
        if (fileCount > 0) {
            rollingCounter = 0;
        }

        rootPath = props.getProperty("rootpath");

        // Get the level details
        levelCount = Integer.parseInt(props.getProperty("level.count"));
        // level.count sets how many LevelDefinitions are built; each one reads its own level.<j>.*
        // keys.
        for (int j = 0; j < levelCount; j++) {
            levels.add(new LevelDefinition(props, j));
        }
    }

    /**
     * Gets the fileCount
     * @return fileCount
     */
    public int getFileCount() {
        return fileCount;
    }

    /**
     * Sets the fileCount
     * @param fileCount fileCount
     */
    public void setFileCount(int fileCount) {
        this.fileCount = fileCount;
    }

    /**
     * Gets the fileList
     * @return fileList
     */
    public ArrayList<String> getFileList() {
        return fileList;
    }

    /**
     * Sets the fileList
     * @param fileList fileList
     */
    public void setFileList(ArrayList<String> fileList) {
        this.fileList = fileList;
    }

    /**
     * Bounds-checked lookup that returns null, rather than throwing, for an index outside the
     * list.
     */
    public String getFileListEntry(int ix) {
        if ((ix < 0) || (ix >= fileList.size())) {
            return (null);
        }
        return (fileList.get(ix));
    }

    /**
     * Hands out entries round-robin: with three files, successive calls return entry 0, 1, 2, 0
     * and so on. It returns null while the counter is -1.
     */
    public String getNextFileListEntry() {
        if (rollingCounter != -1) {
            String entry = fileList.get(rollingCounter);
            rollingCounter++;
            // After the last entry the counter wraps back to the start.
            if (rollingCounter >= fileList.size()) {
                rollingCounter = 0;
            }
            return (entry);
        }
        return (null);
    }

    /**
     * Gets the rootPath
     * @return rootPath
     */
    public String getRootPath() {
        return rootPath;
    }

    /**
     * Sets the rootPath
     * @param rootPath rootPath
     */
    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
    }

    /**
     * Gets the levelCount
     * @return levelCount
     */
    public int getLevelCount() {
        return levelCount;
    }

    /**
     * Sets the levelCount
     * @param levelCount levelCount
     */
    public void setLevelCount(int levelCount) {
        this.levelCount = levelCount;
    }

    /**
     * Gets the levels
     * @return levels
     */
    public ArrayList<LevelDefinition> getLevels() {
        return levels;
    }

    /**
     * Sets the levels
     * @param levels levels
     */
    public void setLevels(ArrayList<LevelDefinition> levels) {
        this.levels = levels;
    }

    /**
     * Returns null for a depth beyond the configured levels, and processLevel relies on that to
     * stop.
     */
    public LevelDefinition getLevel(int level) {
        if ((level < 0) || (level >= levels.size())) {
            return (null);
        }
        return (levels.get(level));
    }

    /**
     * Creates the root path folders, then the configured levels beneath them. It reads rootPath,
     * so the config must already be loaded.
     */
    public void execute(EMAFactory f) {
        // Start with the root path
        String[] pathNames;
        Folder rootFolder;

        // A leading slash is dropped so that it does not yield an empty first segment; e.g.
        // /Test/Data becomes Test and Data.
        if (rootPath.startsWith("/")) {
            pathNames = rootPath.substring(1).split("/");
        } else {
            pathNames = rootPath.split("/");
        }

        // Ensure the path actually exists
        rootFolder = null;
        // Creates one folder per segment, each parented to the one before it. A folder is written
        // when its child is linked to it, so every segment except the last is written inside this
        // loop. The last segment becomes the parent for level 0 and is written only after the
        // whole tree below it is built.
        for (String folderName : pathNames) {
            Folder thisFolder = f.newFolder(folderName);
            if (rootFolder != null) {
                // Only link if we've a new root
                thisFolder.setParentFolder(rootFolder);
                rootFolder.write();
            }
            rootFolder = thisFolder;
        }

        // Get the first level
        processLevel(f, rootFolder, 0);

        // Write the "root" top level out
        rootFolder.write();
    }

    /**
     * Builds depth i under rootFolder. It creates that depth's folders first, each filled by
     * recursion into depth i+1 before it is written, and then its documents, which go directly
     * into rootFolder. Recursion only passes through folders, so a level without folders ends the
     * tree there. Example: level 0 with 2 folders and 1 document, plus level 1 with 3 documents,
     * gives 2 folders and 7 documents: 3 in each folder and 1 in rootFolder.
     */
    private void processLevel(EMAFactory mhlpr, Folder rootFolder, int i) {
        LevelDefinition lvl = getLevel(i);
        if (lvl == null) {
            return;
        }

        if (lvl.hasFolders()) {
            for (int folderix = 0; folderix < lvl.getFolderCount(); folderix++) {
                // Each name is the configured name plus a 1-based index, e.g. foldername Box with
                // foldercount 2 gives Box1 and Box2.
                Folder fldr = mhlpr.newFolder(lvl.getFolderName() + (folderix + 1));
                fldr.setObjectType(lvl.getFolderType());
                fldr.setParentFolder(rootFolder);
                fldr.applySingleAttributeSet(lvl.getFolderSingleAttributeSet());
                fldr.applyRepeatingAttributeSet(lvl.getFolderRepeatingAttributeSet());

                // If there's another nested level deal with it
                int nextLevel = i + 1;
                // This check works alongside getLevel's null check. The folder is written only
                // after its subtree has been processed.
                if (nextLevel < getLevelCount()) {
                    this.processLevel(mhlpr, fldr, nextLevel);
                }
                // Write folder
                fldr.write();
            }
        }
        if (lvl.hasDocuments()) {
            for (int docix = 0; docix < lvl.getDocCount(); docix++) {
                Document doc = mhlpr.newDocument(lvl.getDocName() + (docix + 1));
                doc.setObjectType(lvl.getDocType());
                // Documents at depth i belong to the folder passed in, not to the folders just
                // created at this depth.
                doc.setParentFolder(rootFolder);
                doc.applySingleAttributeSet(lvl.getDocSingleAttributeSet());
                doc.applyRepeatingAttributeSet(lvl.getDocRepeatingAttributeSet());
                // Content comes from the shared rolling file list. Folder subtrees are built
                // before this loop runs, so documents inside them receive the earlier files.
                doc.setContent(this.getNextFileListEntry(), 1L);

                // Write the document
                doc.write();
            }
        }
    }
}
