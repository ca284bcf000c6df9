/*
 * Starts a Spring Boot web application that imports SXClientSsoConfig and serves two plain-text
 * endpoints. /hello.do greets the SsoUser found in the request attribute Conf.SSO_USER.
 * /public/hello.do answers without looking for a user.
 */
package com.aldarex.example;

import com.aldarex.sso.core.conf.Conf;
import com.aldarex.sso.core.conf.SXClientSsoConfig;
import com.aldarex.sso.core.user.SsoUser;

import javax.servlet.http.HttpServletRequest;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Import;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Example business app: loads SXClientSsoConfig, which guards its *.do pages.
 */
@SpringBootApplication
@Import(SXClientSsoConfig.class)
@RestController
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @GetMapping("/hello.do")
    public String hello(HttpServletRequest request) {
        // This is null when nothing stored a user for this request, and the reply then says so
        // instead of failing.
        SsoUser user = (SsoUser) request.getAttribute(Conf.SSO_USER);
        // getActiveUser reads the account stored under the user's own sysId, so it prints as null
        // when no account was added under that id.
        return user == null ? "hello, no sso user\n"
                : "hello " + user.getUsername() + ", " + user.getSysId() + " account: " + user.getActiveUser() + "\n";
    }

    @GetMapping("/public/hello.do")
    public String publicHello() {
        return "public page, no login needed\n";
    }
}
