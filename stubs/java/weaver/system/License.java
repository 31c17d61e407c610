// Stand-in for e-cology's weaver.system.License: this stand-in ALWAYS answers that there is no
// licence. getCId() returns "" (no customer id); nothing can change that.
package weaver.system;

public class License {

    /** 授权编号：替身没有授权，恒为 "" */
    public String getCId() {
        return "";
    }
}
