package kd.sit.itc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;

/**
 * The file page: its cards, preview, activation, refresh and placeholders.
 */
class TaxFilePageTest extends TaxFileTestBase {

    @Test
    void rowLinkOpensTheFilePageWithItsCardsAndPlaceholders() {
        DynamicObject file = taxFile("TF1");
        DynamicObject taxPerson = record("itc_taxperson", "taxfile", file, "name", "张三", "status", "A");
        FormView taxBase = openFile(file);
        assertEquals("张三", taxBase.getFormShowParameter().getCaption());
        assertEquals("itc_taxfile_preview", card(taxBase, "itc_taxfile_preview").getFormShowParameter().getFormId());
        assertEquals(file.get("id"), card(taxBase, "itc_taxfile").getModel().getDataEntity().get("id"));
        assertEquals(taxPerson.get("id"), card(taxBase, "itc_taxperson").getModel().getDataEntity().get("id"));
        FormView placeholder = card(taxBase, "itc_employment");
        assertEquals("itc_nullpage", placeholder.getFormShowParameter().getFormId());
        assertEquals("暂无任职受雇信息", ((Label) placeholder.getControl("cardname")).getText());
        assertTrue(taxBase.isVisible("validatemap"));
        assertFalse(openFile(taxFile("TF2", "status", "C", "person", record("hrpi_person"))).isVisible("validatemap"));
    }
}
