/*
 * Loads a pluggable encryption implementation once and shares it through a lazily created
 * singleton. The class name comes from the CIEMEDCLASS key in conf/ciemed.conf under the
 * server.home directory. That class is instantiated through the current thread's context class
 * loader. getInstance is synchronized and loads the implementation before creating the instance,
 * so getCIEMED on a returned instance sees the loaded object. Config read errors and class-lookup
 * failures are logged at SEVERE and rethrown to the caller.
 */
package com.calvodex.ciem.crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CIEMAPI {
    
    private static CIEMAPI ciemapi = null;
    /**
     * Static and shared by every instance; set only by initCiemImpl and read back through
     * getCIEMED.
     */
    private static CIEMEncryptDecrypt ciemEncryptDecrypt = null;
    private static Logger logger = Logger.getLogger(CIEMAPI.class.getName());
  
    /**
     * The instance is stored only after the implementation loads. If loading throws, the next
     * call tries again.
     */
    public static synchronized CIEMAPI getInstance() throws Exception{
    	if(ciemapi==null){
    		initCiemImpl();
    		ciemapi = new CIEMAPI();
    	}
    	return ciemapi;
    }
    
    public CIEMEncryptDecrypt getCIEMED() {
        return ciemEncryptDecrypt;
    }
    
    private static  void initCiemImpl() throws Exception{
    	if(ciemEncryptDecrypt==null)
    	{
    		ciemEncryptDecrypt = getProductEDImpl();
    	}
    }
    
    private static CIEMEncryptDecrypt getProductEDImpl()throws Exception {
        Object ciemEDObj = null;
        String edClassName = null;
        try {
            edClassName = getProductEDImplClassName();
            // newInstance needs a public no-argument constructor, and the lookup goes through the
            // context loader rather than this class's own loader.
            ciemEDObj = Thread.currentThread().getContextClassLoader().loadClass(edClassName).newInstance();
            // A class that loads but does not implement the interface is rejected with a generic
            // Exception.
            if (ciemEDObj instanceof CIEMEncryptDecrypt) {
                return (CIEMEncryptDecrypt) ciemEDObj;
            } else {
                throw new Exception("Not a valid implementation Class for CIEMEncryptDecrypt interface");
            }
        } catch (ClassNotFoundException cnfe) {
            logger.log(Level.SEVERE, "Error : Place the jar file inside <PRODUCT_HOME>/lib folder. " + cnfe.getMessage(), cnfe);
            throw cnfe;
        }
    }
    
    private static String getProductEDImplClassName() throws IOException {
        String edClassName = "";
    	// String concatenation turns an unset server.home into the text null at the start of the
    	// path.
    	String home = System.getProperty("server.home");
    	String edFileName = home + File.separator +"conf" + File.separator + "ciemed.conf";
        File edConfFile = new File(edFileName).getCanonicalFile();
        Properties props = new Properties();
        try (FileInputStream edConfStream = new FileInputStream(edConfFile)) {
        	props.load(edConfStream);
        	edClassName = props.getProperty("CIEMEDCLASS");
        }catch(Exception exp) {
        	logger.log(Level.SEVERE, "Exception while getting ProductEDImpl Class Name. " + exp.getMessage(), exp);
            throw exp;
        }
        return edClassName;
    }
}
