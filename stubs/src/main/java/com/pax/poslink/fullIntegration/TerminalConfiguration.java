/*
 * Stand-in for the terminal library's per-transaction terminal configuration (replacement).
 */
package com.pax.poslink.fullIntegration;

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
}
