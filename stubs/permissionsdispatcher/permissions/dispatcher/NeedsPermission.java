// Stand-in for PermissionsDispatcher's @NeedsPermission: marks a method for the permissions it
// names; the checked-in *PermissionsDispatcher class does the routing.
package permissions.dispatcher;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.CLASS)
public @interface NeedsPermission {
    String[] value();
}
