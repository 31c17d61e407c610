// Stand-in for e-cology's weaver.hrm.User: the logged-in user, here only its language.
package weaver.hrm;

public class User {

    /** 语言：7 中文，8 英文 */
    private int language = 7;

    public int getLanguage() {
        return language;
    }

    public void setLanguage(int language) {
        this.language = language;
    }
}
