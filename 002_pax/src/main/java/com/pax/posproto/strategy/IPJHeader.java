/*
 * Builds and checks the PJ header, a fixed-width text prefix made of "PJ", a 3-digit header
 * length, a 6-digit body length, a 3-digit package number, a 1-character status and a 2-character
 * protocol type. The default widths add up to headerSize 17. packPJHead fills these fields and can
 * wrap the result in STX and LRC. formatCMDWithoutPJHead cuts the header off again, and
 * isPJCMDLengthValid compares the declared lengths with the actual string length.
 */
package com.pax.posproto.strategy;

import com.pax.framework.compiler.annotation.host.ClassInterface;
import com.pax.poscomm.utils.StringUtils;
import com.pax.posproto.constant.ProtoConst;
import com.pax.posproto.utils.ProtoCommUtils;

import java.text.DecimalFormat;

@ClassInterface(value = IPJHeader.GENERATE_NAME, isSingleton = true)
public interface IPJHeader {
    /**
     * 协议版本号。
     */
    default String protoVersion() {
        return "2.00";
    }

    /**
     * 协议简要统一标签的"PJ"的长度，目前为2。
     */
    default int tagLength() {
        return 2;
    }

    /**
     * 协议头长度值的长度，目前为3。
     */
    default int headerLength() {
        return 3;
    }

    /**
     * 消息体长度值的长度 ，目前为6。
     */
    default int bodyLength() {
        return 6;
    }

    /**
     * 消息体包序号的长度，目前为3。
     */
    default int packageNumLength() {
        return 3;
    }

    /**
     * 消息体包状态的长度，目前为1。
     */
    default int packageStatusLength() {
        return 1;
    }

    /**
     * 消息体包协议类型的长度，目前为2。
     */
    default int protocolTypeLength() {
        return 2;
    }

    /**
     * 自定义协议包头的长度。
     * @return 协议包头的长度。
     */
    default int headerSize() {
        // With the defaults this is 2+3+6+3+1+2 = 17.
        return tagLength() + headerLength() + bodyLength() + packageNumLength() + packageStatusLength()
                + protocolTypeLength();
    }

    /**
     * 打包PJ头。
     * @param pureCMD 纯命令包。
     * @param number 包编号。
     * @param packageStatus 包状态标志。
     * @param isWithSTXLRC 是否添加STX和LRC。
     * @return 最终请求命令。
     */
    default String packPJHead(String pureCMD, int number, String packageStatus, boolean isWithSTXLRC) {
        // Yields "017"; prefixing a single "0" gives three digits only while headerSize is below
        // 100.
        String headerLen = "0" + headerSize();
        return packBasePJHead(headerLen, pureCMD, number, packageStatus, "02", isWithSTXLRC);
    }

    /**
     * 打包基础PJ头。
     * @param headerLen 包头长度字符串。
     * @param pureCMD 纯命令包。
     * @param number 包编号。
     * @param packageStatus 包状态标志。
     * @param protocolType 协议类型，为空时不添加。
     * @param isWithSTXLRC 是否添加STX和LRC。
     * @return 最终请求命令。
     */
    default String packBasePJHead(String headerLen, String pureCMD, int number, String packageStatus,
                                  String protocolType, boolean isWithSTXLRC) {
        StringBuilder finalPJCMD = new StringBuilder();
        StringBuilder cmdData = new StringBuilder();
        cmdData.append("PJ");
        cmdData.append(headerLen);
        // The body length counts characters of pureCMD, not encoded bytes, zero-padded to six
        // digits.
        cmdData.append(new DecimalFormat("000000").format(pureCMD.length()));
        // The package number wraps at 1000, so 1234 is written as "234" and 1000 as "000".
        cmdData.append(new DecimalFormat("000").format(number % 1000));
        // The status is appended as given, so its length must match packageStatusLength for the
        // header to line up.
        cmdData.append(packageStatus);

        // When protocolType is empty the header is two characters shorter than headerSize.
        if (!StringUtils.isEmpty(protocolType)) {
            cmdData.append(protocolType);
        }

        // Example: pureCMD "{}", number 5 and status "0" give "PJ017000002005002{}", 19
        // characters.
        cmdData.append(pureCMD);

        if (isWithSTXLRC) {
            // The LRC covers the header and body but not the STX, and no ETX is added.
            char lrc = ProtoCommUtils.lrc(cmdData.toString());
            finalPJCMD.append(ProtoConst.S_STX);
            finalPJCMD.append(cmdData);
            finalPJCMD.append(lrc);
        } else {
            finalPJCMD.append(cmdData);
        }
        return finalPJCMD.toString();
    }

    /**
     * 格式化命令字符串并去除协议头。
     * @param oldCMD 携带PJ头的命令字符串。
     * @return 格式化后的命令字符串。
     */
    default String formatCMDWithoutPJHead(String oldCMD) {
        // Assumes the header starts at index 0, so an STX-prefixed command must be unwrapped
        // first.
        return oldCMD.substring(headerSize());
    }

    /**
     * 检测PJ命令长度。
     * @param cmdWithPJHeader 携带PJ头的命令。
     * @return 长度检测结果。
     */
    default boolean isPJCMDLengthValid(String cmdWithPJHeader) {
        int iLeft = cmdWithPJHeader.indexOf("PJ");
        // A command must hold at least one body character after the header, so a header with an
        // empty body (length 17 from "PJ") is rejected.
        if (iLeft < 0 || cmdWithPJHeader.length() <= iLeft + headerSize())
            return false;

        //解析包头长度(3 byte)
        String headerLeftStr = cmdWithPJHeader.substring(iLeft + tagLength(), iLeft + tagLength() + headerLength());
        //解析包体长度
        String bodyLeftStr = cmdWithPJHeader.substring(iLeft + tagLength() + headerLength(),
                iLeft + tagLength() + headerLength() + bodyLength());
        int headerLeft;
        int bodyLeft;
        // Length fields that are not numbers make the command invalid.
        try {
            headerLeft = Integer.parseInt(headerLeftStr);
            bodyLeft = Integer.parseInt(bodyLeftStr);
        } catch (NumberFormatException e) {
            return false;
        }
        // Compares against the whole string, including anything before "PJ". "PJ017000002005002{}"
        // gives 17+2 = 19 and passes, but the same text wrapped in STX and LRC is 21 long and
        // fails.
        return (cmdWithPJHeader.length() == (headerLeft + bodyLeft));
    }

    /**
     * Name given to the generated singleton in the annotation on this interface.
     */
    String GENERATE_NAME = ".generate.PJHeader";
}
