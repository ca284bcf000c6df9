/*
 * Picks the servlet filter implementation for the client from a string flag.
 */
package com.aldarex.sso.core.conf;

import com.aldarex.sso.core.filter.SXSsoTokenFilter;
import com.aldarex.sso.core.filter.SXSsoWebFilter;

import javax.servlet.Filter;

public abstract class FilterFactory {
    /**
     * @param filterFlag
     *        过滤器类型，"tokenFilter" 时返回token过滤器，否则返回web过滤器
     *
     * @return Filter
     */
    public static Filter getFilter(String filterFlag) {
        // The match ignores case, and null or any other value falls through to the web filter.
        if ("tokenFilter".equalsIgnoreCase(filterFlag)) {
            return new SXSsoTokenFilter();
        } else {
            return new SXSsoWebFilter();
        }
    }
}
