package com.pax.posproto.strategy;

/**
 * 协议策略接口。
 */
public interface IProtoStrategy {

    /**
     * 命令预处理。
     * @param position 当前命令的位置。
     * @param requestCmd 需要发送的命令。
     * @param cmdListSize 命令列表大小。
     * @return 发送的命令。
     */
    String preProcessCmd(int position, String requestCmd, int cmdListSize);

    /**
     * 获取ACK。
     * @return ACK。
     */
    String getACK();

    /**
     * 获取NAK。
     * @return NAK。
     */
    String getNAK();

    /**
     * 获取EOT。
     * @return EOT。
     */
    String getEOT();

    /**
     * 校验LRC是否正确。
     * @param cmdMsg 命令参数。
     * @return true-success, false-fail。
     */
    boolean checkLRC(String cmdMsg);

    /**
     * 是否有ACK。
     * @param message 接收消息。
     * @return true-success, false-fail。
     */
    boolean isACK(String message);

    /**
     * 是否有NAK。
     * @param message 接收消息。
     * @return true-success, false-fail。
     */
    boolean isNAK(String message);

    /**
     * 检验请求。
     * @param cmdMsg 命令参数。
     * @return true-success, false-fail。
     *
     */
    boolean isRequestValid(String cmdMsg);

    /**
     * 是否是短链接。
     * @param cmdMsg 命令参数。
     * @return true-success, false-fail。
     */
    boolean checkShortConnect(String cmdMsg);

    /**
     * 检测是否存在EOT。
     * @param cmdMsg 命令参数。
     * @return true-success, false-fail。
     */
    boolean checkEOT(String cmdMsg);

    /**
     * 过滤复合命令。
     * @param cmdMsg 命令参数。
     * @return 过滤后的命令。
     */
    String filterResponse(String cmdMsg);

    /**
     * 连接接收响应。
     * @param response 当前命令的响应。
     * @return 连接的命令。
     */
    String concatResponse(String response);

    /**
     * 获取命令状态。
     * @param cmdMsg 命令参数。
     * @return 命令状态。
     */
    String getCmdStatus(String cmdMsg);

    /**
     * 是否是多请求包命令。
     * @param cmd 命令参数。
     * @return true-success, false-fail。
     */
    boolean  isMultiRequestPackets(String cmd);

    /**
     * 是否是多响应包命令。
     * @param cmd 命令参数。
     * @return true-success, false-fail。
     */
    boolean isMultiResponsePackets(String cmd);

    /**
     * 打包取消命令。
     * @return 取消的值。
     */
    String packCancelCmd();

    /**
     * 获取进度请求值。
     * @param reply 收到的进度值。
     * @return 进度返回值。
     */
    String getProgress(String reply);

    /**
     * 获取报告状态。
     * @param progress 当前进度值。
     * @return 报告状态值。
     */
    String getReportStatus(String progress);

    /**
     * 返回命令开始字符串。
     * @return 命令开始字符串，默认为null。
     */
    default String getCommandStartStr() {
        // Only strategies with framed commands override this; callers must handle null.
        return null;
    }

    /**
     * 返回LRC之前的命令结束字符串。
     * @return 命令结束字符串，默认为null。
     */
    default String getCommandEndStrBeforeLrc() {
        // Null means no end marker precedes the LRC; callers must check for it before using the
        // value.
        return null;
    }
}
