/*
 * Supplies the one-key generation handler with a shared static engine list that starts empty, and
 * reports the status "1".
 */
package kd.taxc.tcct.formplugin.onekeygenerate.handler;

import java.util.ArrayList;
import java.util.List;

import kd.taxc.bdtaxr.common.onekeygenerate.AbstractEngineHandler;
import kd.taxc.bdtaxr.common.onekeygenerate.IEngine;

/**
 * 一键生成处理类
 */
public class TcctOKGHandler extends AbstractEngineHandler {

    // 注册的IEngine对象
    private static final List<IEngine> engineList = new ArrayList<IEngine>() {};

    protected String getStatus() {
        return "1";
    }

    @Override
    public List<IEngine> getEngineList() {
        return engineList;
    }

}
