/*
 * Answers a GET by looking up two JNDI data sources in turn, asking each for its current database
 * name, and printing each name followed by a space; any failure is rethrown as a ServletException.
 */
package com.elnenor.server;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;

import javax.naming.InitialContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

// Test webapp servlet: queries the server-scoped and the webapp-scoped pool through JNDI.
public class DataSourceServlet extends HttpServlet
{
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		try
		{
			// This order fixes the output order, server pool first, that the test expects.
			for(String name : new String[] {"server", "app"})
			{
				DataSource ds = (DataSource) new InitialContext().lookup("java:comp/env/jdbc/" + name);
				// Closing both resources per name keeps one connection open at a time.
				try(Connection c = ds.getConnection(); ResultSet rs = c.createStatement().executeQuery("SELECT DATABASE()"))
				{
					rs.next();
					response.getWriter().print(rs.getString(1) + " ");
				}
			}
		}
		catch(Exception e)
		{
			throw new ServletException(e);
		}
	}
}
