/*
 * Checks a quote price against a target price and a base price and returns a code: 1 means the
 * data is incomplete or the trend is broken, 2 means pass, 3 means above the base price, and 4
 * means over MAX_QUOTE_PRICE. The four-argument overload packs the prices into an array and calls
 * the array version with isLarge set to "false", so that overload always rejects quotes above the
 * base price.
 */
package kd.scm.quo.service;

import java.math.BigDecimal;

import kd.bos.dataentity.utils.StringUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 报价工具接口实现类
 */
@SdkDeprecated
public class QuoteToolServiceImp implements IQuoteToolService {
    // 最大报价金额
    public static BigDecimal MAX_QUOTE_PRICE = new BigDecimal(10000000000000L);

    /**
     * 报价趋势校验
     *
     * @param quotePrice 报价金额
     * @param currPrice  目标价
     * @param basePrice  基准价
     * @param trendType  报价趋势
     * @return int
     */
    @Override
    public int validateQuoteTrend(BigDecimal quotePrice, BigDecimal currPrice, BigDecimal basePrice,
                                  String trendType) {
        final BigDecimal[] prices = new BigDecimal[]{quotePrice, currPrice, basePrice};
        return validateQuoteTrend(prices, trendType, "false");
    }

    /**
     * 报价趋势校验
     * <p>
     * 结果说明：
     * 1 -- 不满足报价趋势要求，或价格数据不完整
     * 2 -- 校验通过
     * 3 -- 报价金额大于基准价格
     * 4 -- 报价金额超过最大值
     *
     * @param priceDatas 价格数组，长度为3，索引位置为0 报价金额，索引位置为1 目标价格，索引位置为2 基准价格
     * @param trendType  报价趋势
     * @param isLarge    为"false"时不允许报价金额大于基准价格
     * @return int 是否满足业务要求
     */
    @Override
    public int validateQuoteTrend(BigDecimal[] priceDatas, String trendType, String isLarge) {
        final int sucLen = 3;
        // Anything other than exactly three prices returns 1 before any comparison.
        if (priceDatas == null || priceDatas.length != sucLen) {
            return 1;
        }
        BigDecimal quotePrice = priceDatas[0];
        BigDecimal currPrice = priceDatas[1];
        BigDecimal basePrice = priceDatas[2];
        int status = 2;
        if (quotePrice == null || currPrice == null) {
            return 1;
        }
        // 目标价格为零，校验通过
        if (currPrice.compareTo(BigDecimal.ZERO) == 0) {
            return 2;
        }
        // 报价金额超过最大值
        if (quotePrice.compareTo(MAX_QUOTE_PRICE) >= 0) {
            return 4;
        }
        // 基准价格为空，价格数据不完整
        if (basePrice == null) {
            return 1;
        }
        // The base-price rule applies only when isLarge equals "false"; any other value skips it.
        if (quotePrice.compareTo(basePrice) > 0 && StringUtils.equals(isLarge, "false")) {
            return 3;
        }

        // Trend "2" fails quotes above the target and trend "3" fails quotes below it; equal
        // prices and other trend values pass. For example, with trend "2", target 100 and quote
        // 101, the result is 1.
        if ("2".equals(trendType)) {
            //报价趋势为低于目标价
            if (quotePrice.compareTo(currPrice) > 0) {
                status = 1;
            }
        } else if ("3".equals(trendType)) {
            //报价趋势为高于目标价
            if (quotePrice.compareTo(currPrice) < 0) {
                status = 1;
            }
        }
        return status;
    }
}
