/*
 * Result codes for a sketch operation, each tied to an int that getCode returns and fromCode maps
 * back.
 */
package app.sketch.edit;

public enum  SketchResultCode {
    SketchSuccessfull(0),
    SketchLineInvalid(1),
    SketchBeyondBoundary(2),
    SketchUnKnownError(3),
    SketchBusinessCheckError(4),
    SketchTOPOLOGYError(5);

    private int code;
    SketchResultCode(int code){
        this.code = code;
    }
    public static SketchResultCode fromCode(int code){
        // Codes 0, 1, 2 and 4 map to their constants; every other value returns
        // SketchUnKnownError.
        switch (code){
            case 0: return SketchSuccessfull;
            case 1: return SketchLineInvalid;
            case 2: return SketchBeyondBoundary;
            case 4: return SketchBusinessCheckError;
        }
        return SketchUnKnownError;
    }

    public int getCode() { return code; }
}
