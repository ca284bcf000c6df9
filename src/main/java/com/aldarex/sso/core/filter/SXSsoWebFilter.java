/*
 * Guards web requests for an SSO client. init reads the server address, logout path and excluded
 * paths from filter parameters, and doFilter uses them on every request, so init must run first. A
 * request whose servlet path matches an excluded pattern passes straight through. A request on the
 * logout path ends the session and gets a JSON reply pointing at the login page. Any other request
 * has its session checked: an unauthenticated caller receives either a JSON body or a redirect to
 * the login page, both carrying the encoded front-end URL to return to, and an authenticated one
 * has its SsoUser stored as a request attribute before the chain continues.
 */
package com.aldarex.sso.core.filter;

import com.aldarex.sso.core.conf.Conf;
import com.aldarex.sso.core.conf.SXClientSsoConfig;
import com.aldarex.sso.core.login.SsoWebLoginHelper;
import com.aldarex.sso.core.path.impl.AntPathMatcher;
import com.aldarex.sso.core.user.SsoUser;
import com.aldarex.sso.core.util.StringUtils;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SXSsoWebFilter extends HttpServlet  implements Filter {

	private static final long serialVersionUID = 9105300254737206638L;
	private static Logger LOGGER = LoggerFactory.getLogger(SXSsoWebFilter.class);
    /**
     * Static, so one matcher serves every filter instance and every request.
     */
    private static final AntPathMatcher antPathMatcher = new AntPathMatcher();
    
    private String ssoServer;
    private String logoutPath;
    private String excludedPaths ;
    private String succToDo;

	@Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // A parameter absent from the filter config yields null; the excluded-path and logout
        // checks below treat null or blank as switched off.
        ssoServer = filterConfig.getInitParameter(Conf.SSO_SERVER);
        logoutPath = filterConfig.getInitParameter(Conf.SSO_LOGOUT_PATH);
        excludedPaths = filterConfig.getInitParameter(Conf.SSO_EXCLUDED_PATHS);
        succToDo = filterConfig.getInitParameter(Conf.SSO_SUC_TOGO);
        LOGGER.info("SXBankSsoWebFilter init.");
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse res = (HttpServletResponse) response;

        // uri match
        String servletPath = req.getServletPath();
        if (excludedPaths!=null && excludedPaths.trim().length()>0) {
            for (String uriPattern: excludedPaths.split(",")) {
                String uriPatternStr = uriPattern.trim();
                if (antPathMatcher.match(uriPatternStr, servletPath)) {
                    chain.doFilter(request, response);
                    return;
                }
            }
        }
        // logout path check
        if (logoutPath!=null && logoutPath.trim().length()>0 && logoutPath.equals(servletPath)) {

            // do logout
            logout(req, res);

            // redirect logout         
            ssoServer.concat(Conf.SSO_LOGOUT);
            // The logout reply is always JSON, whatever the request headers, and its login URL
            // uses the global SSO server rather than the ssoServer field.
            String routeId = request.getParameter("routeId");
            String link= getFrontUrl(req.getRequestURL().toString(), routeId);
            res.setContentType("application/json;charset=utf-8");
    		res.getWriter().println("{\"code\":"+Conf.SSO_LOGIN_OUT_RESULT.getCode()+", \"msg\":\""+Conf.SSO_LOGIN_OUT_RESULT.getMsg()
    				+"\", \"ssoserver\":\""+SXClientSsoConfig.getGlobalSsoServer()+"/login?redirect_url="+URLEncoder.encode(link, "UTF-8")+"\"}");
            return;
        }

        // login check login
        SsoUser ssoUser = loginCheck(req,res);
        // A null user means there is no valid session, so the caller must log in.
        if (ssoUser == null) {
            // 校验请求信息，用于判定是否为AJAX请求，以便于判定是否进行Ajax请求
            boolean isJson = isJson(req);
            String routeId = request.getParameter("routeId");
            // 获取当前页面的请求地址
            String link= getFrontUrl(req.getRequestURL().toString(), routeId);
            // AJAX-style callers cannot usefully follow a login redirect, so they get the login
            // URL in the body instead.
            if(isJson) {
        		res.setContentType("application/json;charset=utf-8");
        		res.getWriter().println("{\"code\":"+Conf.SSO_LOGIN_FAIL_RESULT.getCode()+", \"msg\":\""+Conf.SSO_LOGIN_FAIL_RESULT.getMsg()
        				+"\", \"ssoserver\":\""+SXClientSsoConfig.getGlobalSsoServer()+"/login?redirect_url="+URLEncoder.encode(link, "UTF-8")+"\"}");
                return;
            }
            String loginPageUrl = ssoServer.concat(Conf.SSO_LOGIN)
                    + "?" + Conf.REDIRECT_URL + "=" + URLEncoder.encode(link, "UTF-8");
            res.sendRedirect(loginPageUrl);
            return;
        }

        // ser ssouser
        request.setAttribute(Conf.SSO_USER, ssoUser);

        // already login, allow
        chain.doFilter(request, response);
        return;
    }
    
    /**
     * 登录校验，token过滤器从header取sessionId
     */
    protected SsoUser loginCheck(HttpServletRequest req, HttpServletResponse res) {
        // Protected so a subclass can swap the session source; doFilter calls it once per request
        // that is neither excluded nor a logout.
        return SsoWebLoginHelper.loginCheck(req, res);
    }

    protected void logout(HttpServletRequest req, HttpServletResponse res) {
        SsoWebLoginHelper.logout(req, res);
    }

    /**
     * 校验请求信息，用于判定是否为AJAX请求
     */
    protected boolean isJson(HttpServletRequest req) {
        String contentType=req.getHeader("content-type");
        String accept=req.getHeader("accept");
        return (contentType!=null&&contentType.contains("json"))||(accept!=null&&accept.contains("json"));
    }

    /**
     * 获取应用前端页地址
     * @param url
     * @param routeId
     * @return
     */
    private String getFrontUrl(String url, String routeId) {
    	String link=url;
        // 获取应用前端页地址
        String fronturl=SsoWebLoginHelper.assertAndGetFrontURLByRemote(url, routeId);
        // An empty remote answer keeps the original request URL as the return link.
        if(!StringUtils.isEmptyStr(fronturl)) {
        	link =fronturl;
        }
		return link;
	}
}
