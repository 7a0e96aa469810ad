/*
 * Updates inquiry bills after quote bills are audited or unaudited. Both public methods collect
 * the distinct inquiry numbers of the quotes and load those inquiries through InquiryUtil. They
 * match each quote to the inquiry with the same billno and change that inquiry's supplier entry
 * rows, then recompute the overall result with updateInquiryQuoResult. All loaded inquiries are
 * then saved in one call. On audit, the matching supplier row is marked quoted or opened, or added
 * if none is visible. Earlier valid quote rows of the same supplier on that inquiry are also set
 * invalid. On unaudit, the supplier row is reset and, in first-turn cases with supscope "1", one
 * matching row is removed.
 */
package kd.scm.quo.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.enums.BizStatusEnum;
import kd.scm.common.enums.SouOpenTypeEnum;
import kd.scm.common.enums.SupInquiryStatusEnum;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.InquirySupParticipateUtils;
import kd.scm.common.util.InquiryUtil;

/**
 * 该类主要完成报价单set询价单，或查询询价单做其他事情
 *
 */
public class QuoteOperateServiceImp implements IQuoteOperateService {

    /**
     * 报价单UnAudit后更新对应询价单的供应商行状态、报价人，以及总体质询状态
     *
     * @param quoteBillObs
     * @throws Exception
     */
    @Override
    public void afterQuoteUnAuditOp(List<DynamicObject> quoteBillObs) throws Exception {
        // 获取询价单编号集合
        List<String> inquiryBillNoList = new ArrayList<String>();
        // 获取关联的所有询价编号
        for (DynamicObject quoteBill : quoteBillObs) {
            String inquiryBillNo = quoteBill.getString("inquiryno");
            // Duplicate inquiry numbers are skipped, so each inquiry is loaded and saved once even
            // when several quotes point to it.
            if (!inquiryBillNoList.contains(inquiryBillNo)) {
                inquiryBillNoList.add(inquiryBillNo);
            }
        }
        // 获取所有关联的询价单
        DynamicObject[] quoInquiryObjs = InquiryUtil.getInquiryBillByBillNo(inquiryBillNoList);
        for (DynamicObject quoteBill : quoteBillObs) {
            String inquiryBillNo = quoteBill.getString("inquiryno");

            // Every quote is checked against every loaded inquiry; a quote whose inquiry was not
            // loaded changes nothing.
            for (DynamicObject quoInquiry : quoInquiryObjs) {
                // 匹配到询价单时才进行相关状态的处理
                String inquiryNo = quoInquiry.getString("billno");
                if (inquiryBillNo.equals(inquiryNo)) {
                    // 询价单供应商行处理
                    setQuoSupEntry(quoteBill, quoInquiry);
                }
            }
        }
        // 询价单总体质询状态处理
        InquiryUtil.updateInquiryQuoResult(quoInquiryObjs, inquiryBillNoList);

        // 保存要牵涉到的询价单
        if (quoInquiryObjs.length > 0) {
            // The whole array is saved with the first bill's type, so all loaded inquiries are
            // treated as one entity type; nothing is saved when none were loaded.
            SaveServiceHelper.save(quoInquiryObjs[0].getDynamicObjectType(), quoInquiryObjs);
        }
    }

    /**
     * 1.更新对应询价单供应商行的询价状态和总体质询状态
     * 2.将该报价供应商同一询价单其他报价单的有效物料行状态置为失效
     *
     * @param quoteBillObs
     */
    @Override
    public void afterQuoteAuditOp(List<DynamicObject> quoteBillObs) {
        // 获取询价单编号集合
        List<String> inquiryBillNoList = new ArrayList<String>();
        // 获取关联的所有询价编号
        for (DynamicObject quoteBill : quoteBillObs) {
            String inquiryBillNo = quoteBill.getString("inquiryno");
            if (!inquiryBillNoList.contains(inquiryBillNo)) {
                inquiryBillNoList.add(inquiryBillNo);
            }
        }
        // 获取所有关联的询价单
        DynamicObject[] quoInquiryObjs = InquiryUtil.getInquiryBillByBillNo(inquiryBillNoList);

        // Records "inquiryno_supplierId" pairs already handled, for example "INQ1_100", so
        // updatequote runs once per pair even when one supplier has several quotes for the same
        // inquiry in this batch.
        Map<String, String> inquiryMap = new HashMap<String, String>();
        for (DynamicObject quoteBill : quoteBillObs) {
            String inquiryBillNo = quoteBill.getString("inquiryno");

            for (DynamicObject quoInquiry : quoInquiryObjs) {
                // 匹配到询价单时才进行相关状态的处理
                String inquiryNo = quoInquiry.getString("billno");
                if (inquiryBillNo.equals(inquiryNo)) {
                    // 询价单供应商行处理
                    setQuoAuditSupEntry(quoteBill, quoInquiry);
                    //处理询价单的排序号
                    DynamicObjectUtil.setBillEntrySeq(quoInquiry, "entryentity");
                }
            }
            //改变作废报价单
            DynamicObject supplier = quoteBill.getDynamicObject("supplier");
            // Quotes without a supplier skip the invalidation step; this check also makes sure
            // updatequote never receives a null supplier.
            if (supplier != null && !inquiryMap.containsKey(inquiryBillNo + "_" + supplier.getPkValue())) {
                updatequote(inquiryBillNo, quoteBill);//修改其他报价单物料行的是否生效字段。
                inquiryMap.put(inquiryBillNo + "_" + supplier.getPkValue(), "");
            }
        }
        // 询价单总体质询状态处理
        InquiryUtil.updateInquiryQuoResult(quoInquiryObjs, inquiryBillNoList);
        // 保存要牵涉到的询价单
        if (quoInquiryObjs.length > 0) {
            // The inquiries are saved after the status recompute, so the changes to supplier rows
            // and sequence numbers are stored together.
            SaveServiceHelper.save(quoInquiryObjs[0].getDynamicObjectType(), quoInquiryObjs);
        }
    }

    /**
     * 重置询价单供应商行对应供应商质询状态，并清除供应商行报价人和报价时间
     *
     * @param quoteBill
     * @param quoInquiry
     */
    private void setQuoSupEntry(DynamicObject quoteBill, DynamicObject quoInquiry) {
        // 获取询价单供应商行
        DynamicObjectCollection quoSupEntrys = quoInquiry.getDynamicObjectCollection("entryentity");
        // 获取报价供应商
        DynamicObject supplier = quoteBill.getDynamicObject("supplier");
        // 无供应商时不处理
        if (supplier == null) {
            // Without a supplier there is nothing to match, so the inquiry is left untouched.
            return;
        }
        String supplierUniqueKey = supplier.getPkValue().toString();

        int removeIndex = -1;
        // The loop runs backward and every match overwrites removeIndex, so it ends on the
        // lowest-index matching row; removing a row after the loop cannot shift the indexes being
        // scanned.
        for (int i = quoSupEntrys.size() - 1; i >= 0; i--) {
            DynamicObject quoSupEntry = quoSupEntrys.get(i);

            // 只处理供应商可见的记录
            if (InquirySupParticipateUtils.isShowSelect(quoSupEntry)) {
                DynamicObject entrySupplier = quoSupEntry.getDynamicObject("supplier");
                // 判断供应商有值才进一步处理
                if (entrySupplier != null) {
                    String quoSupKey = entrySupplier.getPkValue().toString();
                    if (supplierUniqueKey.equals(quoSupKey)) {
                        // The row's status goes back to unknown, and quoter and quotedate are
                        // cleared, which undoes what setQuoAuditSupEntry wrote on audit.
                        quoSupEntry.set("supentrystatus", SupInquiryStatusEnum.UNKNOW.getVal());
                        // 清除报价人、报价日期
                        quoSupEntry.set("quoter", 0L);
                        quoSupEntry.set("quotedate", null);
                        // 如果供应商可见，清除供应商询价状态
                        if (quoSupEntry.getBoolean("canshow")) {
                            // The supplier-side business status is only reset when the row is
                            // visible to the supplier (canshow true).
                            quoSupEntry.set("supplierbizstatus", SupInquiryStatusEnum.UNKNOW.getVal());
                        }
                        removeIndex = i;
                    }
                }
            }
        }
        String supScope = quoInquiry.getString("supscope");
        // 去掉无用数据,并且只删除第一轮次的供应商数据
        if (removeIndex > -1 && "1".equals(supScope) && "1".equals(quoInquiry.get("turns"))) {
            // At most one row is removed, and only when the inquiry's supplier scope is "1" and it
            // is on turn "1"; in all other cases the reset row is kept.
            quoSupEntrys.remove(removeIndex);
        }
    }

    /**
     * 修改同一询价单其他报价单的是否生效字段。
     *
     * @param inquiryBillNo 询价单据编号
     * @param quoteBill     报价单对象
     */
    private void updatequote(String inquiryBillNo, DynamicObject quoteBill) {
        // 报价单据编号
        String billno = quoteBill.getString("billno");
        // 报价单物料行
        final DynamicObjectCollection quoteentryCols = quoteBill.getDynamicObjectCollection("materialentry");
        // 以前轮次有效的报价单
        final DynamicObject[] hisquoteBills;
        // 询价单物料行来源id
        final List<String> srcentryidList = new ArrayList<String>();

        // Only material rows with a non-null tax amount of zero or more give source entry ids; for
        // example, an amount of 0 is kept and -5 is dropped, as are blank srcentryid values.
        for (DynamicObject materialentry : quoteentryCols) {
            // 获取含税金额
            BigDecimal amount = materialentry.getBigDecimal("taxamount");

            // 大于等于 0 的保留
            if (amount != null && BigDecimal.ZERO.compareTo(amount) <= 0) {
                final String srcentryid = materialentry.getString("srcentryid");
                if (StringUtils.isNotBlank(srcentryid)) {
                    srcentryidList.add(srcentryid);
                }
            }
        }

        // Each map maps a field to an operator and a value for ORMUtil.load. Together they select
        // quotes for the same inquiry, other than this quote, from the same supplier, with a
        // material row that is still status A and whose source entry is among the ids collected
        // above.
        final Map<String, Map<String, Object>> params = new HashMap<String, Map<String, Object>>(3);
        Map<String, Object> inquiryBillNoMap = new HashMap<String, Object>(1);
        inquiryBillNoMap.put("=", inquiryBillNo);
        params.put("inquiryno", inquiryBillNoMap);

        Map<String, Object> billNoMap = new HashMap<String, Object>(1);
        billNoMap.put("!=", billno);
        params.put("billno", billNoMap);

        Map<String, Object> materialMap = new HashMap<String, Object>(1);
        materialMap.put("in", srcentryidList);
        params.put("materialentry.srcentryid", materialMap);

        Map<String, Object> entryStatusMap = new HashMap<String, Object>(1);
        entryStatusMap.put("=", "A");
        params.put("materialentry.entrystatus", entryStatusMap);

        Map<String, Object> supplierMap = new HashMap<String, Object>(1);
        supplierMap.put("=", quoteBill.getDynamicObject("supplier").getPkValue());
        params.put("supplier", supplierMap);

        String selectFields = "inquiryno,materialentry.entrystatus";
        // Only inquiryno and the material row status are loaded, because those are all that is
        // changed and saved.
        hisquoteBills = ORMUtil.load("quo_quote", selectFields, params);

        for (DynamicObject bill : hisquoteBills) {
            DynamicObjectCollection materialentrys = bill.getDynamicObjectCollection("materialentry");
            for (DynamicObject entry : materialentrys) {
                // Each material row in the loaded bills is set to status B, marking the other
                // quotes' lines as no longer in effect.
                entry.set("entrystatus", "B");
            }
        }
        if (hisquoteBills.length > 0) {
            // As in the audit flow, all bills are saved with the first bill's type, and the save
            // is skipped when nothing matched.
            SaveServiceHelper.save(hisquoteBills[0].getDynamicObjectType(), hisquoteBills);
        }
    }

    /**
     * 设置询价单供应商行对应供应商质询状态，以及供应商行报价人和报价时间
     *
     * @param quoteBill
     * @param quoInquiry
     */
    private void setQuoAuditSupEntry(DynamicObject quoteBill, DynamicObject quoInquiry) {
        // 获取询价单供应商行
        DynamicObjectCollection quoSupEntrys = quoInquiry.getDynamicObjectCollection("entryentity");
        // Stays false unless a visible row for this supplier is updated; in that case a new
        // supplier row is appended after the loop.
        boolean isMatched = false;
        DynamicObject supplier = quoteBill.getDynamicObject("supplier");
        if(supplier == null){
            return;
        }
        String supplierUniqueKey = supplier.getPkValue().toString();
        String openType = quoInquiry.getString("opentype");
        // 获取供应商行中对应的数据
        for (DynamicObject quoSupEntry : quoSupEntrys) {
            Object quoSupplier = quoSupEntry.get("supplier");
            if (quoSupplier == null) {
                continue;
            }
            String quoSupKey = null;
            // The supplier field may hold either a Long id or a DynamicObject, so both forms are
            // turned into the same id string before the comparison.
            if (quoSupplier instanceof Long) {
                quoSupKey = String.valueOf(quoSupplier);
            }else{
                quoSupKey = ((DynamicObject)quoSupplier).getPkValue().toString();
            }

            // Only rows that pass isShowSelect are updated; a hidden row for the same supplier
            // does not count as a match, which leads to a new row.
            if (supplierUniqueKey.equals(quoSupKey) && InquirySupParticipateUtils
                    .isShowSelect(quoSupEntry)) {
                // The VISIBLE_AUTOOPEN open type marks the row as opened; any other open type
                // marks it as quoted.
                if (openType.equals(SouOpenTypeEnum.VISIBLE_AUTOOPEN.getVal())) {
                    quoSupEntry.set("supentrystatus", SupInquiryStatusEnum.OPENEDTHEBID.getVal());
                } else {
                    quoSupEntry.set("supentrystatus", SupInquiryStatusEnum.QUOTEDPRICE.getVal());
                }
                //供应商单据项目状态变更
                InquirySupParticipateUtils
                        .setSupProjectStatus(quoSupEntry, BizStatusEnum.OPENEDTHEBID);
                String entrycount = quoSupEntry.getString("entrycount");
                // entrycount is only defaulted to "1" when blank; an existing count is left as it
                // is.
                if (StringUtils.isBlank(entrycount))
                    quoSupEntry.set("entrycount", "1");
                // The quoter is the current user and the quote date is the server's current time,
                // which the unaudit flow clears again.
                quoSupEntry.set("quoter", RequestContext.get().getUserId());
                quoSupEntry.set("quotedate", TimeServiceHelper.now());
                isMatched = true;
            }
        }
        if (!isMatched) {
            // The new row is built from the entry collection's own type. It is marked shown, takes
            // the inquiry's enddate as its deadline and the header turns as its entry turns, and
            // is appended at the end. afterQuoteAuditOp then renumbers the rows.
            DynamicObject newQuoSupEntry = ORMUtil.newDynamicObject(quoSupEntrys.getDynamicObjectType());
            if (openType.equals(SouOpenTypeEnum.VISIBLE_AUTOOPEN.getVal())) {
                newQuoSupEntry.set("supentrystatus", SupInquiryStatusEnum.OPENEDTHEBID.getVal());
            } else {
                newQuoSupEntry.set("supentrystatus", SupInquiryStatusEnum.QUOTEDPRICE.getVal());
            }

            InquirySupParticipateUtils
                    .setSupEntryShowSelect(newQuoSupEntry, Boolean.TRUE);
            //供应商单据项目状态变更
            InquirySupParticipateUtils
                    .setSupProjectStatus(newQuoSupEntry, BizStatusEnum.OPENEDTHEBID);
            //设置截止日期
            InquirySupParticipateUtils
                    .setSupEntryDeadLine(newQuoSupEntry, quoInquiry.getDate("enddate"));

            newQuoSupEntry.set("entryturns", quoInquiry.get("turns"));
            newQuoSupEntry.set("entrycount", "1");
            newQuoSupEntry.set("supplier", supplier.getPkValue());
            newQuoSupEntry.set("quoter", RequestContext.get().getUserId());
            newQuoSupEntry.set("quotedate", TimeServiceHelper.now());
            quoSupEntrys.add(newQuoSupEntry);
        }
    }
}
