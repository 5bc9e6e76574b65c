package com.syviren.model;

/**
 * A named parameter file.
 */
public class AmrParamFile {
    /**
     * fileName has no accessor; only the text is read.
     */
    private String fileName;
    private String fileText;

    public String getFileText() {
        return fileText;
    }
}
