package dk.renlerix.testhost;

import dk.renlerix.library.spring.s4j.ldap.authorization.model.role.annotations.RequiresRole;

import org.springframework.stereotype.Component;

/** Both the class and the method annotation apply. */
@Component
@RequiresRole("EDITOR")
public class ClassGuardedBean {
    @RequiresRole(value = "MANAGER", log = true) public void both() { }
    public void classOnly() { }
}
