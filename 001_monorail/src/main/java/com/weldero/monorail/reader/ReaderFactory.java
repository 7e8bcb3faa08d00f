package com.weldero.monorail.reader;

import com.weldero.monorail.commons.SourceType;

/**
 * Picks the SourceReader implementation for a source type, passing the same bean to each.
 */
public class ReaderFactory {

    /**
     * Factory method to create a new reader instance based on the Source Type.
     *
     * @param src source type
     * @param bean reader settings
     * @return SourceReader
     */
    public static SourceReader getReader(SourceType src, ReaderBean bean) {
        SourceReader reader = null;
        switch (src) {
            case CSV:
                reader = new CSVTypeReader(bean);
                break;
            case DB:
                reader = new DatabaseTypeReader(bean);
                break;
            case XL:
                reader = new XLTypeReader(bean);
                break;
            // An unrecognised type only prints a message and returns null, so callers must check
            // the result. A null src throws NullPointerException at the switch.
            default:
                System.err.println("Invalid Source type. " +
                        "Please specify a correct source type");
        }
        return reader;
    }
}
