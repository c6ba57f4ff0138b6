/*
 * Stand-in part of the terminal stand-in: its payment app's card authorization after an account
 * read. It settles the cardholder verification for the request's amount (asking the PIN through
 * PinSession for a card that asks one), makes the PIN block under the request's key slot, and for
 * a chip read has the card make its first cryptogram over the request's amounts: to go online
 * (AuthorizationResult "2") above the floor limit, approved offline ("0") otherwise.
 */
package com.pax.poslink.device;

import com.pax.posproto.aidl.poslink.callback.AIDLCallback;

import java.util.LinkedHashMap;
import java.util.Map;

final class AuthorizeSession extends PinSession {

    private CardRead read;
    private String cvm;

    AuthorizeSession(CardSessions terminal, Map<String, String> request, AIDLCallback steps, CardSessions.Host host) {
        super(terminal, request, steps, host);
    }

    @Override
    void start() {
        read = terminal.lastRead();
        if (!Hex.digits(request.get("Amount"))) {
            finish(ResultCode.INVALID_PARAMETER, null);
        } else if (read == null) {
            finish(ResultCode.NO_CARD, null);
        } else if (read.mode == CardRead.Mode.CHIP && terminal.reader().inserted() != read.card) {
            finish(ResultCode.CARD_REMOVED, null);
        } else {
            cvm = EmvKernel.cvm(request, read);
            if (EmvKernel.CVM_ONLINE_PIN.equals(cvm)) {
                askPin();
            } else {
                pinEntered(null);
            }
        }
    }

    @Override
    void pinEntered(String pin) {
        Map<String, String> out = new LinkedHashMap<>();
        String[] block = pin == null ? null
                : terminal.keys().pinBlock(request.getOrDefault("KeySlot", "2"), pin, read.pan);
        boolean bypassed = pin == null && EmvKernel.CVM_ONLINE_PIN.equals(cvm);
        if (bypassed) {
            cvm = EmvKernel.CVM_BYPASSED;
        }
        String result = "2";
        String emvData = "";
        if (read.chip()) {
            EmvKernel emv = new EmvKernel(request, read);
            emv.put("9F34", cvm);
            if (bypassed) {
                emv.tvr(3, 0x08);
            } else if (block != null) {
                emv.tvr(3, 0x04);
            }
            read.emv = emv;
            result = terminal.firstCryptogram(request, read, emv);
            emvData = emv.tlv(request.get("TagList"));
        }
        out.put("EmvData", emvData);
        out.put("PinBlock", block == null ? "" : block[0]);
        out.put("Ksn", block == null ? "" : block[1]);
        out.put("AuthorizationResult", result);
        out.put("PinBypassStatus", bypassed ? "1" : "0");
        out.put("Cvm", cvm);
        finish(pin != null && block == null ? ResultCode.NOT_SUPPORTED : ResultCode.OK, out);
    }
}
