package com.obvefen.connector.database.util;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.util.StringUtils;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * This Servlet Filter adds a "X-OBVEFEN-VERSION" header to the outgoing http
 * response. The value of the header gives out the version of the connector
 * that is deployed.
 *
 */

public class VersionHeaderFilter extends OncePerRequestFilter
{
	private static final String X_OBVEFEN_VERSION = "X-OBVEFEN-VERSION";

	private String version;

	private String revision;

	public VersionHeaderFilter(String version, String revision)
	{
		this.version = version;
		this.revision = revision;
	}

	@Override
	protected void doFilterInternal(HttpServletRequest request,
			HttpServletResponse response, FilterChain filterChain)
			throws ServletException, IOException
	{
		// No header is sent when the version is blank, and a revision without a version is
		// dropped.
		if (StringUtils.hasText(version)) {
			String fullVersion = version;
			if (StringUtils.hasText(revision)) {
				// For example, version "1.4.0" and revision "512" give "1.4.0-r512".
				fullVersion += "-r" + revision;
			}
			// Added before the chain runs, because headers added after the response is committed
			// have no effect.
			response.addHeader(X_OBVEFEN_VERSION, fullVersion);
		}
		filterChain.doFilter(request, response);
	}
}
