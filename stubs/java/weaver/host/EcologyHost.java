// Stand-in for the e-cology host's start: creates the database from the classpath scripts, then serves
// the com.api resources with Jersey 1 under /api on Jetty (port: system property ecology.port, default 8080).
package weaver.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.sun.jersey.spi.container.servlet.ServletContainer;

import weaver.conn.RecordSet;

public class EcologyHost {
    private static final Logger log = LoggerFactory.getLogger(EcologyHost.class);

    private static final String[] SCRIPTS = {"sql/ecology.sql", "sql/schema.sql", "sql/data.sql"};

    public static void main(String[] args) throws Exception {
        initDatabase();
        Server server = start(Integer.parseInt(System.getProperty("ecology.port", "8080")));
        log.info("e-cology host started at {}, database {}", server.getURI(), RecordSet.getJdbcUrl());
        server.join();
    }

    /** 在 port 上启动 Jetty，Jersey 挂在 /api/* 扫描 com.api（port 为 0 时随机端口） */
    public static Server start(int port) throws Exception {
        Server server = new Server(port);
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/");
        ServletHolder jersey = new ServletHolder(new ServletContainer());
        jersey.setInitParameter("com.sun.jersey.config.property.packages", "com.api");
        // 不生成 WADL（它要 JAXB 实现）
        jersey.setInitParameter("com.sun.jersey.config.feature.DisableWADL", "true");
        // 启动时即加载，InitListener 随之运行
        jersey.setInitOrder(0);
        context.addServlet(jersey, "/api/*");
        // 先解析表单参数，接口才能用 request.getParameter 取到 POST 的表单
        context.addFilter(new FilterHolder(new Filter() {
            public void init(FilterConfig filterConfig) {
            }

            public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
                request.getParameterMap();
                chain.doFilter(request, response);
            }

            public void destroy() {
            }
        }), "/api/*", EnumSet.of(DispatcherType.REQUEST));
        server.setHandler(context);
        server.start();
        return server;
    }

    /** 依次执行 sql/ecology.sql、sql/schema.sql、sql/data.sql（语句以行末的 ; 结束，跳过 -- 注释行） */
    public static void initDatabase() {
        try (Connection conn = RecordSet.getConnection(); Statement st = conn.createStatement()) {
            for (String script : SCRIPTS) {
                for (String sql : readStatements(script)) {
                    st.execute(sql);
                }
                log.info("executed {}", script);
            }
        } catch (SQLException | IOException e) {
            throw new IllegalStateException("database init failed on " + RecordSet.getJdbcUrl(), e);
        }
    }

    private static List<String> readStatements(String script) throws IOException {
        InputStream in = EcologyHost.class.getClassLoader().getResourceAsStream(script);
        if (in == null) {
            throw new IOException("script not on classpath: " + script);
        }
        List<String> statements = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String trimmed = line.trim();
                if (trimmed.isEmpty() || trimmed.startsWith("--")) {
                    continue;
                }
                current.append(line).append('\n');
                if (trimmed.endsWith(";")) {
                    String sql = current.toString().trim();
                    statements.add(sql.substring(0, sql.length() - 1));
                    current.setLength(0);
                }
            }
        }
        if (current.toString().trim().length() > 0) {
            statements.add(current.toString().trim());
        }
        return statements;
    }
}
