/*
 * Covers the employee pick list for exam scheduling and the form that views all chosen persons.
 * The view-all form opens over a caller page with a person id list as its custom parameter. It
 * also gets a close callback that records its return data in returned. Removing rows and pressing
 * OK returns only the remaining ids under "personIdList" and closes the form.
 */
package kd.tdc.tjga.formplugin.web.exam;

import static java.util.Arrays.asList;
import static kd.tdc.tjga.formplugin.web.Records.openList;
import static kd.tdc.tjga.formplugin.web.exam.ExamFixture.arrange;
import static kd.tdc.tjga.formplugin.web.exam.ExamFixture.column;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.FormHost;
import kd.bos.host.MemoryStore;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public class ArrangePickAndViewAllTest {
    /**
     * Filled by the close callback; as an instance field, it starts empty because JUnit creates a
     * new instance for each test method.
     */
    private final List<Object> returned = new ArrayList<>();

    @Before
    public void freshStore() {
        MemoryStore.clear();
        ExamFixture.people();
    }

    private FormView viewAll() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tjga_arrangeexamviewall");
        parameter.setCustomParam("persons", asList("11", "21"));
        parameter.setCloseCallBack(new CloseCallBack(new AbstractFormPlugin() {
            @Override
            public void closedCallBack(ClosedCallBackEvent event) {
                returned.add(event.getReturnData());
            }
        }, "viewall"));
        // The caller page is opened first and passed as parent, so the close callback has a page
        // to return to.
        return FormHost.open(parameter, FormHost.open("test_caller"));
    }

    private static List<Object> persons(FormView view) {
        return column(view, "entryentity", "person").stream().map(person -> ((DynamicObject) person).getString("name"))
                .collect(Collectors.toList());
    }

    @Test
    public void pickListRefusesMoreThanFiveHundredEmployees() {
        ListView list = openList("tjga_examschedulef7");
        // 501 copies of one key are refused, so the limit counts selected entries, duplicates
        // included, and 500 is the most allowed.
        list.select(new ArrayList<>(java.util.Collections.nCopies(501, 1L)).toArray());
        list.click("btnok");

        assertEquals("tip: 最多可以添加500名员工。", list.getNotifications().get(0));
    }

    @Test
    public void pickedRowsAreNamedByTheEmployeesNameAndNumber() {
        Object pk = arrange("20");
        ListView list = openList("tjga_examschedulef7");
        list.getRows();
        list.clickRow(pk);

        assertEquals("张三 1001", list.getSelectedRows().get(0).getName());
    }

    @Test
    public void viewAllListsThePassedPersons() {
        FormView view = viewAll();

        assertEquals(asList("张三", "周一"), persons(view));
        // The passed ids are kept in the page cache as a JSON array string, in the given order.
        assertEquals("[\"11\",\"21\"]", view.getPageCache().get("personIds"));
    }

    @Test
    public void removedPersonsAreLeftOutOfWhatIsReturned() {
        FormView view = viewAll();
        // Row 0 holds person 11, so after deletion only "21" is left, and OK returns that single
        // id.
        view.<EntryGrid>getControl("entryentity").selectRows(0);
        view.invokeOperation("do_delperson");
        view.click("btnok");

        assertEquals(asList("周一"), persons(view));
        assertEquals(asList(java.util.Collections.singletonMap("personIdList", asList("21"))), returned);
        assertTrue(view.isClosed());
    }
}
