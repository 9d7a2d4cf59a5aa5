package com.talnolio.xrebel;

/**
 * An uploaded form part that cannot be taken as it is.
 */
public class UploadException extends Exception {
  private static final long serialVersionUID = 1L;

  public UploadException(String message) {
    super(message);
  }

  /**
   * A part larger than the size permitted for it.
   */
  public static class SizeException extends UploadException {
    private static final long serialVersionUID = 1L;

    private final long actualSize;
    private final long permittedSize;
    /**
     * Set after construction by code that knows which part was too large. Both stay null until
     * then.
     */
    private String fieldName;
    private String fileName;

    /**
     * The two sizes are fixed at construction.
     */
    public SizeException(String message, long actualSize, long permittedSize) {
      super(message);
      this.actualSize = actualSize;
      this.permittedSize = permittedSize;
    }

    public void setFieldName(String fieldName) {
      this.fieldName = fieldName;
    }

    public void setFileName(String fileName) {
      this.fileName = fileName;
    }
  }
}
