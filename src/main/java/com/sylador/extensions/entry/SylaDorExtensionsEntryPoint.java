/*
 * Single service interface through which an extensions bundle hands the server its audit and
 * authorization listeners; LoadEntryPoint locates one implementation with ServiceLoader and
 * exposes it through getExtension.
 */
package com.sylador.extensions.entry;

import com.sylador.extensions.audit.SylaDorAccessListener;
import com.sylador.extensions.audit.SylaDorCacheListener;
import com.sylador.extensions.audit.SylaDorMessageListener;
import com.sylador.extensions.audit.SylaDorStatsListener;
import com.sylador.extensions.authorization.v2.SylaDorAuthorizationListener;

public interface SylaDorExtensionsEntryPoint {

    SylaDorAccessListener getSylaDorAccessListener();

    SylaDorCacheListener getSylaDorCacheListener();

    SylaDorMessageListener getSylaDorMessageListener();

    SylaDorStatsListener getSylaDorStatsListener();

    SylaDorAuthorizationListener getSylaDorAuthorizationListener();

}
