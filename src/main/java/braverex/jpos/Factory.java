/*
 * Service-instance factory that the JavaPOS loader calls to build a device service from a
 * configuration entry. createInstance requires the serviceClass property, loads that class by
 * name, calls its public no-argument constructor, and hands the new DeviceService its entry and
 * this factory. Any failure while building it is reported as JPOS_E_NOSERVICE. Creating a factory
 * may redirect System.err to jpos.log for tracing.
 */
package braverex.jpos;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

public final class Factory implements JposServiceInstanceFactory {

    /**
     * Holds the last property value read in createInstance; used only for trace output.
     */
    String lastProperty;
    boolean d_f;
    /**
     * Counts createInstance calls on this factory, failed ones included, for trace output.
     */
    int ocnt;

    /**
     * When jpos.log exists and is a regular file, System.err for the whole JVM is replaced by a
     * stream that truncates that file; a directory named jpos.log turns tracing on without
     * redirecting.
     */
    public Factory() {

        String ld = "jpos.log";

        File lf = new File(ld);
        try {
            if (lf.exists())
                d_f = true;
            if (d_f && lf.isFile()) {
                PrintStream ostmp = new PrintStream(
                        new FileOutputStream(ld));
                System.setErr(ostmp);
            }
        } catch (Exception e) {
            System.err.println (" ft --- cntr: " + e);
        }
        if (d_f) System.err.println (" --- " + new java.util.Date());
        if (d_f) System.err.println (" ft --- Factory cntr");

    }

    public JposServiceInstance createInstance(String logicalName, JposEntry entry) throws jpos.JposException {

        ocnt++;

        if (d_f) System.err.println (" ft --- createInstance: " + getClass().getName());
        if (d_f) System.err.println (" ft --- logicalName: " + logicalName + ", ocnt: " + ocnt);
        if (d_f) System.err.println (" ft --- entry: " + entry.getClass().getName());
        if (d_f) System.err.println (" ft --- this: " + this);

        // Thrown before the try block, so this JposException reaches the caller directly rather
        // than being wrapped.
        if (entry.hasPropertyWithName("serviceClass") == false)
        {
            throw new JposException(JposConst.JPOS_E_NOSERVICE, "The JposEntry does not contain the 'serviceClass' property");
        }

        String serviceClassName = null;

        JposServiceInstance service = null;
        try
        {
            Class serviceClass;

            Object propertyValue = null;
            // These reads only feed the trace; a non-String value throws ClassCastException, which
            // becomes JPOS_E_NOSERVICE below.
            propertyValue = entry.getPropertyValue("deviceBus");
            lastProperty = (String)propertyValue;
            if (d_f) System.err.println (" ft --- db: " + lastProperty);

            propertyValue = entry.getPropertyValue("portName");
            lastProperty = (String)propertyValue;
            if (d_f) System.err.println (" ft --- ptn: " + lastProperty);

            propertyValue = entry.getPropertyValue("vendorName");
            lastProperty = (String)propertyValue;
            if (d_f) System.err.println (" ft --- vn: " + lastProperty);

            propertyValue = entry.getPropertyValue("productName");
            lastProperty = (String)propertyValue;
            if (d_f) System.err.println (" ft --- pdn: " + lastProperty);

            propertyValue = entry.getPropertyValue("deviceCategory");
            lastProperty = (String)propertyValue;
            if (d_f) System.err.println (" ft --- cat: " + lastProperty);

            propertyValue = entry.getPropertyValue("serviceClass");
            serviceClassName = (String)propertyValue;

            if (d_f) System.err.println (" ft --- scn: " + serviceClassName);

            // Class.forName(String) loads through the class loader of Factory itself.
            serviceClass = Class.forName(serviceClassName);
            if (d_f) System.err.println (" ft --- sc: " + serviceClass.getName());

            Class c[] = new Class[0];
            // The service class must declare a public no-argument constructor; otherwise
            // NoSuchMethodException ends the attempt.
            Constructor constructor = serviceClass.getConstructor(c);
            if (d_f) System.err.println (" ft --- sc.getConstructor: " + constructor.getName());

            Object o[] = new Object[0];
            service = (JposServiceInstance)constructor.newInstance(o);

            // The class must extend DeviceService; any other JposServiceInstance fails this cast
            // and is reported as JPOS_E_NOSERVICE.
            DeviceService ds = (DeviceService)service;
            if (d_f) System.err.println (" ft --- ds: " + ds.getClass().getName());
            // The entry is injected before returning because DeviceService.open reads every
            // setting from it.
            ds.setJposEntry(entry);
            ds.setft(this);

        } catch (Exception e) {
            // Printed whether or not tracing is on, and the cause is kept in the rethrown
            // exception.
            System.err.println (" ft --- ci: " + e);
            throw new JposException(JposConst.JPOS_E_NOSERVICE, "Could not create the service instance!", e);
        }
        if (d_f) System.err.println (" ft --- si= " + service);
        return service;
    }

}
