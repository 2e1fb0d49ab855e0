package app.event;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import app.edit.command.EditResult;
import app.sketch.edit.SketchResultCode;

/** Job 15/16 (sketch, modify geometry): the main page reads the sketch result as an edit result. */
public class EditEventTest {

    @Test
    public void sketchResultMapsToEditResult() {
        EditEvent event = new EditEvent(3);
        assertEquals(EditResult.EditDataInvalid, event.getResult());
        event.setResult(SketchResultCode.SketchSuccessfull);
        assertEquals(EditResult.EditSuccessfull, event.getResult());
        event.setResult(SketchResultCode.SketchBeyondBoundary);
        assertEquals(EditResult.EditBeyondBoundary, event.getResult());
        event.setResult(SketchResultCode.SketchBusinessCheckError);
        assertEquals(EditResult.EditBusinessError, event.getResult());
        event.setResult(SketchResultCode.SketchTOPOLOGYError);
        assertEquals(EditResult.EditTOPOLOGYTOOTLError, event.getResult());
        event.setResult(SketchResultCode.fromCode(1));
        assertEquals(EditResult.EditDataInvalid, event.getResult());
    }
}
