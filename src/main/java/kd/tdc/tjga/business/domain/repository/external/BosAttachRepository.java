/*
 * Deletes platform attachment records by uid, used to clear attachments that were uploaded on a
 * page and then removed.
 */
package kd.tdc.tjga.business.domain.repository.external;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 平台附件仓储（bd_attachment）
 */
public final class BosAttachRepository {

    private BosAttachRepository() {
    }

    /**
     * 删除页面上传后又移除的附件
     */
    public static void deleteTempAttachByUid(String pageId, String uid) {
        // Every bd_attachment row whose uid equals the given value is deleted.
        DeleteServiceHelper.delete("bd_attachment", new QFilter[]{new QFilter("uid", "=", uid)});
    }
}
