/*
 * Empty subclass of the push library's JCommonService, adding no behaviour.
 */
package com.evrimex.huixiumei.jpush;

import cn.jpush.android.service.JCommonService;

public final class XService extends JCommonService {
}
