/*
 * Declares a single ordering comparison that implementing types provide against another Orderable.
 */
package unnamed;

public interface Orderable {   
   int compareTo(Orderable other);    
}
