package cn.dradavo.mapzone.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.ProjectDbFixture;
import com.lorvetec.common.cache.CodeNode;
import com.lorvetec.common.cache.CodeTree;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A dictionary field's code list for the forms is read from the project once, then served from the cache. */
@RunWith(RobolectricTestRunner.class)
public class RuleCacheTest {

    @Test
    public void buildsTheCodeListOfTheFieldDomainAndCachesIt() {
        ProjectDbFixture.openFixture(RuntimeEnvironment.getApplication());
        FieldDefinition dl = DataManager.getInstance().getLayerByName("XB").getField("DL");

        CodeTree tree = RuleCache.getCodeTree(null, dl);
        StringBuilder codes = new StringBuilder();
        for (CodeNode node : tree.getNodes()) {
            codes.append(node.getCode()).append('=').append(node.getName()).append(';');
        }
        assertEquals("011=乔木林地;031=灌木林地;", codes.toString());
        assertSame(tree, RuleCache.getCodeTree(null, dl));
    }
}
