/*
 * Builds query filters for audited inquiry bills that the current user may see, and uses them to
 * answer to-do and quoting checks. getFilters pairs the supplier-scope rule with the audited
 * status. getInquiryTodoFilter folds that rule into one filter and narrows it by business status,
 * permitted organizations and list permission filters. getInquiryTodoInfos adds the last default
 * filter scheme on top, queries the matching bills and has QuoCommonUtil sort their ids into three
 * sets. The unquote and quote methods load one bill by a Long key and pass it to QuoInquiryUtil.
 * inquiryEndInCurrentTurns reports, per bill number and turn, whether that turn's deadline has
 * passed or the bill has ended.
 */
package kd.scm.quo.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.entity.filter.PermissionFilterUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.filter.FilterServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.BizStatusEnum;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.quo.common.QuoCommonUtil;
import kd.scm.quo.common.QuoInquiryUtil;

/**
 * 询价接口实现
 */
public class QuoInquiryServiceImp implements IQuoInquiryService {
    /**
     * 获取询价单过滤条件
     *
     * @return List<QFilter>
     */
    public List<QFilter> getFilters() {
        // 过滤条件

        List<QFilter> qFilterList = new ArrayList<>(1);

        // 根据"是否所有供应商" && "供应商必须在我维护的供应商中"
        final Map<Long, Integer> supplierMap = BizPartnerUtil.getSupplierWithEnableStatusByUserOfBizPartner();
        // A bill is kept when supscope is "1", or when supscope is anything else and one of its
        // entryentity suppliers is a key of supplierMap; only the keys are used, so the Integer
        // values play no part in filtering.
        qFilterList.add(new QFilter("supscope", "=", "1").or(new QFilter("supscope", "!=", "1")
                .and("entryentity.supplier", "in", new HashSet<>(supplierMap.keySet()))));

        // 单据状态为已审核
        qFilterList.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal()));

        // The list holds two filters, in this order: the supplier-scope rule, then billstatus
        // equal to audited.
        return qFilterList;
    }

    /**
     * 获取询价待办的过滤条件
     *
     * @return
     */
    @Override
    public QFilter getInquiryTodoFilter() {
        List<QFilter> qFilterList = getFilters();
        QFilter rtFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal());
        // rtFilter already starts with the audited condition, so any filter on billstatus is
        // skipped to avoid adding it twice; the rest are and-joined onto rtFilter.
        for (QFilter qFilter : qFilterList) {
            if (qFilter.getProperty().equals("billstatus")) {
                continue;
            }
            rtFilter.and(qFilter);
        }
        //取出当前用户在询价单上有权限的组织，用于设置询价待办权限
        HasPermOrgResult permOrgsResult = PermissionServiceHelper.getAllPermOrgs(Long.valueOf(RequestContext.get().getUserId()), null,
                "quo_inquiry", "47150e89000000ac");
        // These are the organizations where the user holds the given permission item on
        // quo_inquiry; the list is only applied when the user lacks permission on all
        // organizations.
        List<Long> orgIdList = permOrgsResult.getHasPermOrgs();

        // The three allowed business statuses A, B and C are grouped into one filter before the
        // and-join, so they only narrow the earlier conditions and cannot widen them.
        rtFilter = rtFilter.and(new QFilter("bizstatus", "=", "A").or("bizstatus", "=", "B").or("bizstatus", "=", "C"));

        // With permission on every organization no org condition is added; otherwise org.id must
        // be among the permitted ids.
        if (!permOrgsResult.hasAllOrgPerm()) { // 非全部权限则传递组织ID
            rtFilter = rtFilter.and(new QFilter("org.id", "in", orgIdList));
        }

        // List permission filters for the quo_inquiry entity are also and-joined, so the to-do
        // filter matches what the user could see in the bill list.
        List<QFilter> permissionFilters =  PermissionFilterUtil.getListPermissionFilters(EntityMetadataCache.getDataEntityType("quo_inquiry"), true,
                "SE7/UZFDVIE", null, new UserService());

        for (QFilter qFilterPer : permissionFilters) {
            rtFilter.and(qFilterPer);
        }
        return rtFilter;
    }

    /**
     * 询价待办 获取min截止日期表的fid、获取截止3天询价单、获取即将到期询价单
     *
     * @return
     */
    @Override
    public Map<String, Set> getInquiryTodoInfos() {
        // Start from the to-do filter; a default filter scheme, when one exists, is merged into it
        // below.
        QFilter inquiryFilter = getInquiryTodoFilter();
        // 过滤schema，取最后一个默认方案
        List<FilterScheme> filterSchemes = FilterServiceHelper.getSchemeList("quo_inquiry");
        FilterScheme currentScheme = null;
        if (filterSchemes != null && filterSchemes.size() > 0) {
            // The list is scanned from its end, so when several schemes are marked default the
            // last one wins; with no default scheme the to-do filter is used unchanged.
            for (int i = filterSchemes.size() - 1; i >= 0; i--) {
                if (filterSchemes.get(i).isDefault()) {
                    currentScheme = filterSchemes.get(i);
                    break;
                }
            }
        }
        if (currentScheme != null) {
            inquiryFilter = FilterServiceHelper.getQFilterByFilterScheme(currentScheme, "quo_inquiry",
                    inquiryFilter);
        }

        /*
            查询符合待办条件的询价单信息
            查询字段为id、bizstatus(询价单头业务状态)、supplierstatus(供应商询价状态)、enddate、billno、turns、supplierprostatus
         */
        DynamicObjectCollection inquiryCols = QueryServiceHelper.query("quo_inquiry",
                "id,bizstatus,supplierstatus,enddate,billno,turns,supplierprostatus", new QFilter[]{inquiryFilter});
        // 设置询价单供应商行我的询价状态str
        QuoCommonUtil.setInquiryStatus(inquiryCols);
        // 询价单fid集合
        Set<Long> inquiryfids = new HashSet<>();
        // 截止日期3天已到期询价单fid集合
        Set<Long> inquiryinthree = new HashSet<>();
        // 到期已失效询价单fid集合
        Set<Long> inquiryover = new HashSet<>();
        // 计算询价单我的状态
        QuoCommonUtil.getInqMyStatusIds(inquiryCols, inquiryfids, inquiryinthree, inquiryover);

        // The keys are fixed, and callers read the sets by them: ids1 holds all to-do bill ids,
        // ids2 the bills whose deadline falls within three days, and ids3 the expired bills, as
        // filled by getInqMyStatusIds.
        Map<String, Set> todoInfos = new HashMap<String, Set>(3);
        todoInfos.put("ids1", inquiryfids);
        todoInfos.put("ids2", inquiryinthree);
        todoInfos.put("ids3", inquiryover);
        return todoInfos;
    }

    /**
     * 设置供应商不报价
     *
     * @param pkValue
     * @return boolean
     */
    @Override
    public boolean confirmUnquote(Object pkValue) {
        // Only a Long key is handled; any other type, null included, returns false without loading
        // anything.
        if (pkValue instanceof Long) {
            final QFilter[] filters = new QFilter[]{new QFilter("id", "=", pkValue)};
            // The select list is built from the header fields of sou_inquiry plus the entryentity
            // and materialentry entry fields, so the loaded bill carries both entry collections.
            String selectFields = DynamicObjectUtil.getSelectfields("sou_inquiry", false);
            selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields, "sou_inquiry", "entryentity", false);
            selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields, "sou_inquiry", "materialentry", false);
            final DynamicObject[] inquiryBillcols = BusinessDataServiceHelper.load("sou_inquiry", selectFields, filters);
            // No match returns false; otherwise only the first loaded bill is passed on, and the
            // id filter allows at most one match.
            if (inquiryBillcols == null || inquiryBillcols.length == 0) {
                return false;
            }
            QuoInquiryUtil.confirmUnquote(inquiryBillcols[0]);
            return true;
        }
        return false;
    }

    /**
     * 校验供应商不报价
     */
    @Override
    public Map<String, Object> verifyUnQuote(Object pkValue) {
        // An empty map comes back when the key is not a Long or no bill matches, so callers must
        // treat an empty map as "nothing to report".
        Map<String, Object> checkMap = new HashMap<String, Object>(1);
        if (pkValue instanceof Long) {
            final DynamicObject inquiryBill = BusinessDataServiceHelper.loadSingle("quo_inquiry",
                    "id,billno,bizstatus,turns,enddate,entryentity.supentrystatus,entryentity.supplier,entryentity.canshow,entryentity.supentrystatus,entryentity.quoter,entryentity.deadline,entryentity.entryturns",
                    new QFilter[]{new QFilter("id", "=", pkValue)});
            if (inquiryBill == null) {
                return checkMap;
            }
            checkMap = QuoInquiryUtil.verifyUnquote(inquiryBill);
        }
        return checkMap;
    }


    /**
     * 校验报价
     *
     */
    @Override
    public Map<String, Object> verifyQuote(Object pkValue, List<Long> supplierIds) {
        Map<String, Object> checkMap = new HashMap<String, Object>(1);
        if (pkValue instanceof Long) {
            final DynamicObject inquiryBill = BusinessDataServiceHelper.loadSingle("quo_inquiry",
                    "id,billno,bizstatus,turns,enddate,entryentity.supentrystatus,entryentity.supplier,entryentity.canshow,entryentity.supentrystatus,entryentity.quoter,entryentity.deadline,entryentity.entryturns",
                    new QFilter[]{new QFilter("id", "=", pkValue)});
            if (inquiryBill == null) {
                return checkMap;
            }
            // The supplier id list goes to verifyQuote unchanged, together with the bill loaded
            // with the same field list as verifyUnQuote.
            checkMap = QuoInquiryUtil.verifyQuote(inquiryBill,supplierIds);
        }
        return checkMap;
    }

    /**
     * 根据询价单编号-轮次取询价单，判断询价单当前轮次是否已经结束
     *
     * @param billNoAndTurns 单据编号-轮次:map
     * @return map中为A时，询价单当前轮次已过截止时间，B时，询价单已结束
     */
    @Override
    public Map<String, String> inquiryEndInCurrentTurns(Map<String, String> billNoAndTurns) {
        Map<String, String> result = new HashMap<>(billNoAndTurns == null ? 0 : billNoAndTurns.size());
        // A null or empty input gives an empty result without running a query.
        if (billNoAndTurns == null || billNoAndTurns.isEmpty()) {
            return result;
        }
        Set<String> billnos = new HashSet<>(billNoAndTurns.size());
        billNoAndTurns.forEach((billNoAndTurnsKey, billNoAndTurnsValue) -> {
            // Each key must be a bill number followed by "-" and its value, the turn. The bill
            // number is cut at the last such suffix: key "INQ-01-2" with value "2" gives "INQ-01",
            // so bill numbers that contain hyphens survive. A key without that suffix makes
            // lastIndexOf return -1, and substring then throws.
            String billno = billNoAndTurnsKey.substring(0, billNoAndTurnsKey.lastIndexOf("-"+billNoAndTurnsValue));
            billnos.add(billno);
        });
        // The query returns one row per turn-log entry of each requested bill, ordered by billno
        // with no row limit; logdeadline is aliased as enddate.
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "quo_inquiry",
                "id,bizstatus,billno,entrylog.turns_log,entrylog.logdeadline enddate",
                new QFilter[]{new QFilter("billno", "in", billnos)}, "billno", -1);
        // The finally block closes the DataSet even when reading a row throws.
        try{
            Row row;
            while (dataSet.hasNext()){
                row = dataSet.next();
                String turn = row.getString("entrylog.turns_log");
                String billNo = row.getString("billno");
                // Only rows whose "billno-turn" key was requested carry on; a turn that was not
                // asked for yields null and is skipped.
                String turns = billNoAndTurns.get(billNo + "-" + turn);
                if (StringUtils.isNotBlank(turns)) {
                    Date enddate = row.getDate("enddate");
                    if (enddate != null) {
                        // 截止时间早于当前时间，不包含等于情况
                        // 已过截止时间
                        if (enddate.before(TimeServiceHelper.now())) {
                            // A deadline strictly before the current time gives "A"; a deadline
                            // equal to now counts as not yet passed.
                            result.put(billNo + "-" + turn, "A");
                        } else {
                            // 询价单业务状态为已结束
                            if (BizStatusEnum.END.getVal().equals(row.getString("bizstatus"))){
                                // Before the deadline, an ended bill gives "B". Otherwise no entry
                                // is written, so a missing key means the turn is still open, and
                                // the same holds when the turn has no deadline.
                                result.put(billNo + "-" + turn, "B");
                            }
                        }
                    }
                }
            }
        }finally{
            if(dataSet != null) {
            	dataSet.close();
            }
        }
        return result;
    }
}
