/*
 * Stand-in for the terminal library's per-transaction terminal configuration (replacement): its
 * values go with the request they belong to.
 */
package com.pax.poslink.fullIntegration;

import java.util.Map;

public class TerminalConfiguration {

    private String transactionCVMLimit;
    private String currencyCode;
    private String currencyExponent;
    private String transactionDate;
    private String transactionTime;
    private String emvKernelConfigurationSelection;

    public void setTransactionCVMLimit(String transactionCVMLimit) {
        this.transactionCVMLimit = transactionCVMLimit;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public void setCurrencyExponent(String currencyExponent) {
        this.currencyExponent = currencyExponent;
    }

    public void setTransactionDate(String transactionDate) {
        this.transactionDate = transactionDate;
    }

    public void setTransactionTime(String transactionTime) {
        this.transactionTime = transactionTime;
    }

    public void setEmvKernelConfigurationSelection(String emvKernelConfigurationSelection) {
        this.emvKernelConfigurationSelection = emvKernelConfigurationSelection;
    }

    void fields(Map<String, String> fields) {
        StepLink.put(fields, "TransactionCVMLimit", transactionCVMLimit);
        StepLink.put(fields, "CurrencyCode", currencyCode);
        StepLink.put(fields, "CurrencyExponent", currencyExponent);
        StepLink.put(fields, "TransactionDate", transactionDate);
        StepLink.put(fields, "TransactionTime", transactionTime);
        StepLink.put(fields, "EmvKernelConfigurationSelection", emvKernelConfigurationSelection);
    }
}
