/*
 * Registers the client's single sign-on servlet filter with Spring Boot from sso.client.*
 * properties, and releases the Redis helper when the context shuts down. ssoFilterRegistration
 * first initialises JedisUtil and the AuthConfigFromDB system id. It then fills a
 * FilterRegistrationBean whose filter depends on the enabled flag and the auth type. The
 * ApplicationContext passed in by Spring is kept in a static field, so getGlobalSsoServer can
 * reach this bean from code that Spring does not manage.
 */
package com.aldarex.sso.core.conf;

import com.aldarex.sso.core.filter.OtherFilter;
import com.aldarex.sso.core.util.JedisUtil;
import com.aldarex.sso.core.util.StringUtils;

import javax.servlet.Filter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.lang.Nullable;

/**
 * web.xml 配置
 */
@Configuration
public class SXClientSsoConfig implements DisposableBean, ApplicationContextAware {
    private static final Logger LOG = LoggerFactory.getLogger(SXClientSsoConfig.class);

    private static ApplicationContext applicationContext;

    @Nullable
    @Value("${sso.client.enabled}")
    private String clientFlag;

    @Nullable
    @Value("${sso.client.server}")
    private String ssoServer;

    @Value("${sso.client.logout.path}")
    @Nullable
    private String ssoLogoutPath;

    @Value("${sso.client.excluded.paths}")
    @Nullable
    private String ssoExcludedPaths;

    @Value("${sso.client.redis.address}")
    @Nullable
    private String ssoRedisAddress;

    @Value("${sso.client.redis.auth}")
    @Nullable
    private String ssoRedisAuthPwd;

    @Value("${sso.client.auth.type}")
    @Nullable
    private String tokenFlag;

    @Value("${sso.client.login.success.todo}")
    private String successToRedirect;

    @Value("${sso.client.service.suffix}")
    private String serviceSuffix;
    @Value("${sso.client.sysid}")
    private String sysId;
    
    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Bean
    public FilterRegistrationBean<Filter> ssoFilterRegistration() {
    	// Both initialisations run before the enabled check, so they happen even when the client
    	// filter is switched off.
    	JedisUtil.init(ssoRedisAddress, ssoRedisAuthPwd);	//redislock init
    	
    	//AuthConfig init
    	AuthConfigFromDB.init(sysId);

        FilterRegistrationBean<Filter> registration = new FilterRegistrationBean<Filter>();
        registration.addInitParameter(Conf.SSO_SERVER, ssoServer);
        registration.addInitParameter(Conf.SSO_LOGOUT_PATH, ssoLogoutPath);
        registration.addInitParameter(Conf.SSO_EXCLUDED_PATHS, ssoExcludedPaths);
        registration.addInitParameter(Conf.SSO_SUC_TOGO, successToRedirect);
        // Only "yes" or "on", in any letter case, enable the client; a null value also fails both
        // checks. In that case OtherFilter is registered on every path, under the same name and
        // order.
        if (!"yes".equalsIgnoreCase(clientFlag) && !"on".equalsIgnoreCase(clientFlag)) {
        	LOG.warn("未启用客户端配套的过滤器...");
        	registration.setName("SXSsoWebFilter");
            registration.setOrder(1);
            registration.addUrlPatterns("/*");
            registration.setFilter(new OtherFilter());
        	return registration;
        }
        registration.setName("SXSsoWebFilter");
        registration.setOrder(1);
        // A suffix such as "*.do,*.json" becomes two URL patterns, and an empty setting falls back
        // to *.do alone.
        registration.addUrlPatterns(StringUtils.isEmptyStr(serviceSuffix) ? new String[]{"*.do"} : serviceSuffix.split(",")); //web.xml配置：如果需要对静态资源进行拦截，需要在此处增加对应静态资源扩展名
        // The auth type must equal "token" exactly, including case, to get the token filter; any
        // other value yields the web filter.
        registration.setFilter(FilterFactory.getFilter("token".equals(tokenFlag) ? "tokenFilter" : null));

        return registration;
    }

    @Override
    public void destroy() throws Exception {
        //redislock destroy
    	JedisUtil.close();
    }

    public String getSsoServer () {
        return ssoServer;
    }

    public static String getGlobalSsoServer () {
        // Fails if called before Spring has invoked setApplicationContext, because the static
        // field is still null then.
        return applicationContext.getBean(SXClientSsoConfig.class).getSsoServer();
    }

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		SXClientSsoConfig.applicationContext = applicationContext;
	}
}
