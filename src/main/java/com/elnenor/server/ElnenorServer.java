/*
 * Starts an embedded Jetty server from a JSON resource named elnenor.config, or stops a running
 * instance through a local shutdown port. main loads that JSON into the static config map, which
 * createDataSource, ShutdownMonitor and stopServer also read. It handles -stop and -restart before
 * building anything. It then registers JNDI data sources at server and webapp scope, builds one
 * WebAppContext per webapp entry, and starts Jetty alongside a ShutdownMonitor thread. A line sent
 * to the monitor's loopback port stops Jetty; stopServer sends that line and waits until the port
 * stops accepting connections.
 */
package com.elnenor.server;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;
import javax.servlet.DispatcherType;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.log4j.Logger;
import org.eclipse.jetty.plus.jndi.Resource;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlets.GzipFilter;
import org.eclipse.jetty.webapp.WebAppContext;
import org.slf4j.bridge.SLF4JBridgeHandler;

public class ElnenorServer {

	private static Server jetty;
	/**
	 * Shared by every static method and the monitor; it stays null when reading the resource
	 * fails.
	 */
	private static Map<String, Object> config;
	private static Logger log = Logger.getLogger(ElnenorServer.class);

	@SuppressWarnings("unchecked")
	public static void main(String... args) throws Exception 
	{
		log.info("Starting Elnenor Server...");


		//read config
		InputStream in = ElnenorServer.class.getClassLoader().getResourceAsStream("elnenor.config");

		try
		{
			config = new ObjectMapper().readValue(in, Map.class);
		}
		catch(Exception e)
		{
			log.warn("Elnenor Config Error: Could not find load elnenor.config.");
			log.warn("Error", e);
		}

		// A missing or unparseable config ends main here, so no server is built.
		if(config == null)
			return;

		for(String arg : args)
		{
			// -restart stops the running instance and then falls through to start a new one; -stop
			// returns after stopping. Other arguments are ignored.
			if(arg.equals("-stop") || arg.equals("-restart"))
			{
				stopServer();
				if(arg.equals("-stop"))
				{
					log.info("The Elnenor Server has been stopped.");
					return;
				}
			}
		}

		// Routes java.util.logging output through SLF4J; clearing the root handlers first keeps
		// each JUL record from also being printed by the default console handler.
		SLF4JBridgeHandler.removeHandlersForRootLogger();
		SLF4JBridgeHandler.install();

		Integer port = (Integer) config.get("port");
		if(port == null)
			port = 8080;

		jetty = new Server(port);
		
		// Data sources bound on the Server are visible to every webapp. A single "dataSource" and
		// a "dataSources" list may both be given.
		if(config.get("dataSource") != null)
		{
			createDataSource(jetty, (Map<String, String>)config.get("dataSource"));
		}
		if(config.get("dataSources") != null)
		{
			for(Map<String, String> dataSource : (List<Map<String, String>>) config.get("dataSources"))
				createDataSource(jetty, dataSource);
		}

		ContextHandlerCollection contexts = new ContextHandlerCollection();
		for(Map<String, Object> webappConfig : (List<Map<String, Object>>)config.get("webapps"))
		{
			// Each webapp is configured inside its own try, so a failing entry is logged and
			// skipped while the others are still added.
			try
			{
				WebAppContext webAppContext = new WebAppContext();
				webAppContext.setDisplayName((String)webappConfig.get("name"));

				String base = (String) config.get("webappBase");
				String contextPath = (String) webappConfig.get("contextPath");
				if(contextPath == null)
					contextPath = "";
				// An absent or empty contextPath maps to "/"; "shop" maps to "/shop".
				webAppContext.setContextPath("/" + contextPath);
				// webappBase is joined by plain concatenation, so it needs its own trailing
				// separator. For example, "/opt/apps/" plus "shop.war" gives "/opt/apps/shop.war",
				// which is deployed as a WAR; any other path is served as an exploded directory.
				String filePath = (base == null ? "" : base) + webappConfig.get("filePath");
				if(filePath.toLowerCase().endsWith(".war"))
				{
					webAppContext.setWar(filePath);
				}
				else
				{
					webAppContext.setResourceBase(filePath);
				}

				// The Env and Plus configurations let the webapp see the JNDI resources bound by
				// createDataSource, and AnnotationConfiguration scans servlet annotations.
				webAppContext.setConfigurationClasses(new String[] {
						"org.eclipse.jetty.webapp.WebInfConfiguration",
						"org.eclipse.jetty.webapp.WebXmlConfiguration",
						"org.eclipse.jetty.webapp.MetaInfConfiguration",
						"org.eclipse.jetty.webapp.FragmentConfiguration",
						"org.eclipse.jetty.plus.webapp.EnvConfiguration",
						"org.eclipse.jetty.plus.webapp.PlusConfiguration",
						"org.eclipse.jetty.annotations.AnnotationConfiguration",
						"org.eclipse.jetty.webapp.JettyWebXmlConfiguration"});
				
				if(webappConfig.get("dataSource") != null)
				{
					createDataSource(webAppContext, (Map<String, String>)webappConfig.get("dataSource"));
				}
				if(webappConfig.get("dataSources") != null)
				{
					for(Map<String, String> dataSource : (List<Map<String, String>>) webappConfig.get("dataSources"))
						createDataSource(webAppContext, dataSource);
				}

				// Default servlet serving cached static resources under /lib/*
				ServletHolder defaultServlet = new ServletHolder(new DefaultServlet());
                HashMap<String, String> params = new HashMap<>();
                params.put("dirAllowed", "false");
                params.put("aliases", "true");
                params.put("acceptRanges", "true");
                params.put("welcomeServlets", "false");
                params.put("redirectWelcome", "false");
                // Cache limits in bytes: 256000000 in total and 20000000 per file, with at most
                // 2048 cached files.
                params.put("maxCacheSize", "256000000");
                params.put("maxCachedFileSize", "20000000");
                params.put("maxCachedFiles", "2048");
                params.put("gzip", "true");
                params.put("useFileMappedBuffer", "true");
                params.put("resourceCache", "resourceCache");
                defaultServlet.setInitParameters(params);
                // An init order of 0 loads the servlet when the context starts rather than on its
                // first request.
                defaultServlet.setInitOrder(0);
                webAppContext.addServlet(defaultServlet, "/lib/*");
                webAppContext.setInitParameter(
                        "org.eclipse.jetty.servlet.Default.dirAllowed",
                        "false");
                webAppContext.setInitParameter(
                        "org.eclipse.jetty.servlet.Default.gzip",
                        "true");

				// Compresses the listed text types for every dispatcher type, but only for
				// responses of at least 860 bytes.
				FilterHolder gzipFilter = new FilterHolder(new GzipFilter());
				gzipFilter.setInitParameter("mimeTypes", "text/html,text/xhtml,text/plain,text/xml,text/javascript,application/xhtml+xml,application/xml,application/javascript,application/json");
				gzipFilter.setInitParameter("minGzipSize", "860");
				webAppContext.addFilter(gzipFilter, "/*", EnumSet.allOf(DispatcherType.class));

				contexts.addHandler(webAppContext);
			}
			catch(Exception e)
			{
				// Joins the stack frames one per line by turning the commas from Arrays.toString
				// into newlines.
				String msg = "Error Configuring Webapp:\n" + e.getClass().getSimpleName() + "\n" + Arrays.toString(e.getStackTrace()).replaceAll(",", "\n");
				System.out.println(msg);
				log.warn(msg);
			}
		}

		jetty.setHandler(contexts);
		// Adds a JVM shutdown hook that stops Jetty, allowing up to 1000 ms for a graceful stop.
		jetty.setStopAtShutdown(true);
		jetty.setSendServerVersion(false);
		jetty.setSendDateHeader(true);
		jetty.setGracefulShutdown(1000);

		try
		{
			// The monitor's constructor binds the shutdown port, so if that port is busy the
			// resulting exception is caught below and Jetty never starts. join then blocks main
			// until Jetty stops.
			new ShutdownMonitor().start();
			jetty.start();
			log.info("Started Elnenor Server");
			jetty.join();
		}
		catch(Exception e)
		{
			log.info("Error Starting Elnenor Server:\n" + e.getMessage() + "\n" + Arrays.toString(e.getStackTrace()).replaceAll(",", "\n"));
		}
	}

	/**
	 * Binds a DBCP pool under "jdbc/" plus the map's "name" key, using the driver, url, username
	 * and password keys. The scope is the Server or a WebAppContext. Naming errors are logged, not
	 * rethrown.
	 */
	protected static void createDataSource(Object scope, Map<String, String> config)
	{
		try {
			BasicDataSource ds = new BasicDataSource();
			ds.setDriverClassName(config.get("driver"));
			ds.setUrl(config.get("url"));
			ds.setUsername(config.get("username"));
			ds.setPassword(config.get("password"));
			
			new Resource(scope, "jdbc/" + config.get("name"), ds);
		} catch (NamingException e) {
			String msg = "Error Configuring DataSource:\n" + e.getMessage() + "\n" + Arrays.toString(e.getStackTrace()).replaceAll(",", "\n");
			System.out.println(msg);
			log.warn(msg);
		}
	}

	private static class ShutdownMonitor extends Thread
	{
		private ServerSocket socket;

		public ShutdownMonitor()
		{
			setDaemon(true);
			setName("ShutdownMonitor");

			try
			{
				Integer shutdownPort = (Integer)config.get("shutdownPort");
				socket = new ServerSocket(shutdownPort == null ? 8079 : shutdownPort, 1, InetAddress.getByName("127.0.0.1"));
			}
			catch(Exception e)
			{
				throw new RuntimeException(e);
			}
		}

		@Override
		public void run()
		{
			try
			{
				Socket connection = socket.accept();
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				// Blocks until the client sends a line; its content is ignored.
				reader.readLine();
				log.info("Stopping");
				try { jetty.stop(); } catch (Exception e) { log.warn("Error", e); }
				connection.close();
				socket.close();
			} catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Returns once the shutdown port refuses connections, or at once if the first connection
	 * fails.
	 */
	private static void stopServer() throws UnknownHostException, IOException
	{
		Socket s = null;
		boolean running = true;
		Integer shutdownPort = (Integer)config.get("shutdownPort");
		if(shutdownPort == null)
			shutdownPort = 8079;
		try
		{
			s = new Socket(InetAddress.getByName("127.0.0.1"), shutdownPort);
			OutputStream out = s.getOutputStream();
			out.write("\r\n".getBytes());
			out.flush();
			s.close();
		} catch (Exception e)
		{
			running = false;
			System.out.println("Elnenor Server Not Running");
		}

		if(running)
		{
			try
			{
				while (true)
				{
					// Reconnects in a loop with no pause; the first refused connection throws and
					// ends the loop.
					new Socket(InetAddress.getByName("127.0.0.1"), shutdownPort).close();
				}
			} catch (Exception e)
			{
				// Once we can't connect to the server anymore it has stopped
			}
		}
	}
}
