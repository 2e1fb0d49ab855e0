package cn.dradavo.mapzone.dialog;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.calvira.dradavo.common.EnvironmentVariable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.dradavo.mapzone.R;

/** Presets job: the ticked preset variables are handed on for deletion only after the second confirmation. */
@RunWith(RobolectricTestRunner.class)
public class DeleteFieldDialogTest {

    @Test
    public void handsOnTheTickedNamesAfterConfirmation() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        DeleteFieldDialog dialog = new DeleteFieldDialog(activity,
                Arrays.asList(new EnvironmentVariable(0, "村名", "A"), new EnvironmentVariable(0, "调查员", "B")));
        final List<String> deleted = new ArrayList<>();
        dialog.setListener(deleted::addAll);
        dialog.show();

        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = choice.getListView();
        list.performItemClick(null, 1, 1);
        choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, deleted.size());

        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.dialog_sure).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("调查员"), deleted);
    }
}
