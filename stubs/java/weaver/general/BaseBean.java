// Stand-in for e-cology's weaver.general.BaseBean: logging and reading classpath prop/<file>.properties.
package weaver.general;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseBean {
    private static final Logger log = LoggerFactory.getLogger(BaseBean.class);

    public void writeLog(Object msg) {
        log.info(String.valueOf(msg));
    }

    /** 读 classpath 下 prop/<file>.properties 的 key，文件或键不存在时为 "" */
    public String getPropValue(String file, String key) {
        InputStream in = BaseBean.class.getClassLoader().getResourceAsStream("prop/" + file + ".properties");
        if (in == null) {
            return "";
        }
        Properties props = new Properties();
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            props.load(reader);
        } catch (IOException e) {
            log.error("read prop/{}.properties failed", file, e);
            return "";
        }
        return props.getProperty(key, "").trim();
    }
}
