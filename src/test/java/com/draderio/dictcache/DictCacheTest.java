/*
 * Checks that DataManager's dictionaries are built from the fixture's FL_SYS_BACKUPDICTS rows. The
 * catalog lists domains by C_DOMAINNAME, XB's DL field gets a tree of its 地类 items, and a field
 * whose where clause matches no row yields DictTree.NO_ITEMS.
 */
package com.draderio.dictcache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.ProjectDbFixture;
import com.draderio.layer.config.TableDefinition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DictCacheTest {

    @Test
    public void domainsAndFieldDictionariesComeFromBackupDicts() {
        Context context = RuntimeEnvironment.getApplication();
        ProjectDbFixture.openFixture(context);
        DataManager dm = DataManager.getInstance();

        List<String> names = new ArrayList<>();
        for (DictDomain domain : dm.getCatalog().getDomains()) {
            names.add(domain.toString());
        }
        // The list's text is the assertion message, so a failure shows which domains were found.
        assertTrue(names.toString(), names.toString().contains("地类") && names.toString().contains("树种"));

        TableDefinition xb = dm.getLayerByName("XB");
        FieldDefinition dl = xb.getField("DL");
        DictTree tree = dm.getFieldCatalog(dl);
        // DL's where clause [C_DOMAINNAME]='地类' selects the two rows 011 and 031; the 树种 row is
        // left out.
        assertEquals(2, tree.getAllNodes().size());
        assertEquals("乔木林地", tree.getNameByCode("011"));

        // a domain without items gives the "no items" marker that the form warns about
        FieldDefinition empty = new FieldDefinition();
        // Built by hand rather than read from FL_SYS_TABLEMETADATA, and pointing at the domain 坡向,
        // which no FL_SYS_BACKUPDICTS row has.
        empty.tableName = "XB";
        empty.fieldName = "PX";
        empty.codeTablePk = "FL_SYS_BACKUPDICTS";
        empty.codeTableWhere = "[C_DOMAINNAME]='坡向'";
        DataRow row = xb.queryWhere("*", "XBH='001'").getRow(0);
        // assertSame requires the shared NO_ITEMS instance itself, not just an equal empty result.
        assertSame(DictTree.NO_ITEMS, row.getLookupResult(empty));
    }
}
