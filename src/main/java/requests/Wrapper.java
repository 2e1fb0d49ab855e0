/*
 * Empty generic interface: implementers gain no methods, only the type parameter T.
 */
package requests;

public interface Wrapper<T> {
}
