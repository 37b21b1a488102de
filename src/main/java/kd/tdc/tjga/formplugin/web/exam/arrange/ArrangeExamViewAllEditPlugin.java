/*
 * Edit form plugin that shows the person IDs passed in the custom parameter "persons" as rows of
 * entry "entryentity". It lets the user remove one person per successful "do_delperson" operation
 * and, on "btnok", returns the remaining IDs to the parent form. The page cache key "personIds"
 * holds the current ID list as a JSON array of strings across requests and is the single source of
 * truth. Each change rewrites that cache first, then rebuilds the whole entry from it through
 * setStdDataForEntry.
 */
package kd.tdc.tjga.formplugin.web.exam.arrange;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * @Description 考试安排查看全部人员
 */
public class ArrangeExamViewAllEditPlugin extends HRDataBaseEdit {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        List<String> personIdList = (List<String>) customParams.get("persons");
        // The cache keeps the original string form because removal later matches elements by
        // string equality, while the entry field needs Long values.
        List<Long> personIds = personIdList.stream().map(Long::valueOf).collect(Collectors.toList());
        this.getPageCache().put("personIds", SerializationUtils.toJsonString(personIdList));
        this.setStdDataForEntry(this.getView(), "person", "entryentity", personIds);
    }

    /**
     * 清空分录并按人员ID重新生成分录行
     *
     * @param iFormView 视图
     * @param field 人员字段
     * @param entryName 分录标识
     * @param lst 人员ID集合
     */
    public void setStdDataForEntry(IFormView iFormView, String field, String entryName, List<Long> lst) {
        AbstractFormDataModel model = (AbstractFormDataModel) iFormView.getModel();
        // Existing rows are deleted first so the rebuild replaces the entry instead of appending
        // duplicates to it.
        model.deleteEntryData(entryName);
        // Rows are created inside the beginInit/endInit bracket. updateView then pushes the
        // rebuilt entry to the client grid.
        model.beginInit();
        // The table has one column, the person field, with one row per ID in list order. An empty
        // list leaves the entry with no rows.
        TableValueSetter vs = new TableValueSetter(new String[]{field});
        lst.forEach(personId -> {
            vs.addRow(new Object[]{personId});
        });
        model.batchCreateNewEntryRow(entryName, vs);
        model.endInit();
        iFormView.updateView(entryName);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        OperationResult result = args.getOperationResult();
        // A failed operation leaves the list and the grid unchanged. A null result is treated as
        // success.
        if (result != null && !result.isSuccess()) {
            return;
        }
        if (HRStringUtils.equals(key, "do_delperson")) {
            EntryGrid entrygrid = this.getControl("entryentity");
            int[] arr = entrygrid.getSelectRows();
            List<String> personIdList = (List<String>) SerializationUtils
                    .fromJsonString(getPageCache().get("personIds"), List.class);
            // Only the first selected row index is used, so at most one person is removed per
            // operation even when several rows are selected.
            int index = arr[0];
            // The long ID is concatenated with an empty string to match the cached string
            // elements; for example, 1001L becomes "1001". List.remove(Object) then drops the
            // first equal element, or nothing if none matches.
            String personId = this.getModel().getEntryEntity("entryentity").get(index).getLong("person.id") + "";
            personIdList.remove(personId);
            List<Long> personIds = personIdList.stream().map(Long::valueOf).collect(Collectors.toList());
            // The cache is updated before the rebuild so that a later delete or "btnok" sees the
            // reduced list.
            getPageCache().put("personIds", SerializationUtils.toJsonString(personIdList));
            setStdDataForEntry(this.getView(), "person", "entryentity", personIds);
        }

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button btn = this.getView().getControl("btnok");
        btn.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        IFormView view = this.getView();
        Control control = (Control) evt.getSource();
        if (HRStringUtils.equals("btnok", control.getKey())) {
            // The returned list comes from the page cache, not from the grid rows, under the key
            // "personIdList".
            List<String> personIdList = (List<String>) SerializationUtils
                    .fromJsonString(getPageCache().get("personIds"), List.class);
            Map<String, Object> returnMap = Maps.newHashMap();
            returnMap.put("personIdList", personIdList);
            this.getView().returnDataToParent(returnMap);
            // The view closes only after the data has been handed to the parent.
            view.close();
        }
    }
}
