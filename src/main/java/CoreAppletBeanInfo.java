/*
 * Bean info class that adds nothing to SimpleBeanInfo's defaults.
 */
import java.beans.SimpleBeanInfo;

public class CoreAppletBeanInfo extends SimpleBeanInfo {

    public CoreAppletBeanInfo() {
    }

}
