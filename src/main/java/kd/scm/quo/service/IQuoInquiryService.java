/*
 * Declares the inquiry operations for a supplier user: the to-do filter and id sets, decline with
 * its check, the quote check, and the lookup of turns that have ended.
 */
package kd.scm.quo.service;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;

/**
 * 询价接口
 */
public interface IQuoInquiryService {
    List<QFilter> getFilters();

    QFilter getInquiryTodoFilter();

    Map<String, Set> getInquiryTodoInfos();

    boolean confirmUnquote(Object pkValue);

    Map<String, Object> verifyUnQuote(Object pkValue);

    /**
     * Takes the supplier ids to check explicitly, unlike the decline check, which uses the current
     * user's suppliers.
     */
    Map<String, Object> verifyQuote(Object pkValue, List<Long> supplierIds);

    Map<String, String> inquiryEndInCurrentTurns(Map<String, String> billNoAndTurns);
}
