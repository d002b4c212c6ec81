/* Stand-in for the host platform's IClientViewProxy: actions sent to the client. */
package kd.bos.form;

public interface IClientViewProxy {

    void addAction(String name, Object param);
}
