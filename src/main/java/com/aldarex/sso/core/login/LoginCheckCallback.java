/*
 * Hook that loginCheck runs on the stored user; supplying one forces a session refresh.
 */
package com.aldarex.sso.core.login;

import com.aldarex.sso.core.user.SsoUser;

public interface LoginCheckCallback {
    void execute(SsoUser ssoUser);
}
