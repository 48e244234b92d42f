// Stand-in for the host platform: the page cache of an open form, handed in by the form; the
// stand-in's metadata reads keep no page state, so nothing is read from it.
package kd.bos.form;

public interface IPageCache {
}
