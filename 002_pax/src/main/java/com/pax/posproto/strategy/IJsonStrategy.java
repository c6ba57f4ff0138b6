package com.pax.posproto.strategy;

import com.pax.framework.compiler.annotation.host.ClassInterface;

/**
 * Implementations are generated under this name and looked up as the fallback JSON strategy.
 */
@ClassInterface(".generate.JsonStrategy")
public interface IJsonStrategy extends IProtoStrategy {
    /**
     * 获取PJ包头操作能力实现类。
     * @return 包头操作能力。
     */
    IPJHeader getPJHeader();

    /**
     * 校验JSON命令。
     * @param command 校验命令。
     * @return 是否有效。
     */
    boolean validatingResponse(String command);

    /**
     * 获取JSON命令。
     * @param command 要格式化的命令。
     * @return 格式化后的命令。
     */
    String getJsonCmd(String command);

    /**
     * 打包取消命令。
     * @return 格式化的命令。
     */
    String packCancelJsonCmd();
}
