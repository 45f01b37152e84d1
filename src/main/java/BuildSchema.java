/*
 * Opens a connection through DBUtils.getConnection with the MySQL JDBC driver class on localhost,
 * passes it to DBUtils.generateSchema, and prints each returned string on its own line.
 */
import edu.washington.cirg.db.DBUtils;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BuildSchema {

    private static Log log = LogFactory.getLog(BuildSchema.class);

    public static void main(String[] args) throws Exception {
    	List<String> schemaCol = DBUtils.generateSchema(DBUtils.getConnection("com.mysql.jdbc.Driver","localhost","cnics","root","<password>"));
    	for (String col:schemaCol){
    		System.out.println(col);
    	}
	}

}
