/*
 * Declares trend checks that compare a quote price with reference prices and return an int code.
 */
package kd.scm.quo.service;

import java.math.BigDecimal;

/**
 * 报价工具接口
 */
public interface IQuoteToolService {
    int validateQuoteTrend(BigDecimal quotePrice, BigDecimal currPrice, BigDecimal basePrice, String trendType);

    int validateQuoteTrend(BigDecimal[] priceDatas, String trendType, String isLarge);
}
