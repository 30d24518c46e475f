/*
 * Builds an embedded Tomcat on the given port, without starting it, that serves the files of the
 * htdocs folder under the working directory through the default servlet; the caller starts it
 * through the public tomcat field.
 */
package fr.pelneno.webserver;

import java.io.File;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.servlets.DefaultServlet;
import org.apache.catalina.startup.Tomcat;

/**
 * Tomcat embarqué servant le répertoire htdocs (daemonId.js) en fichiers statiques
 */
public class TomcatTools {

    public Tomcat tomcat;

    public TomcatTools(int port) {
        String appPath = System.getProperty("user.dir") + System.getProperty("file.separator");
        File htdocs = new File(appPath + "htdocs");
        htdocs.mkdirs();
        tomcat = new Tomcat();
        // Each port gets its own base directory in the temp folder, so instances on different
        // ports do not share Tomcat work files.
        tomcat.setBaseDir(new File(System.getProperty("java.io.tmpdir"), "tomcat." + port).getAbsolutePath());
        tomcat.setPort(port);
        tomcat.getConnector();
        Context context = tomcat.addContext("", htdocs.getAbsolutePath());
        Wrapper defaultServlet = Tomcat.addServlet(context, "default", new DefaultServlet());
        defaultServlet.addInitParameter("listings", "false");
        context.addServletMappingDecoded("/", "default");
    }
}
