package dk.renlerix.testhost;

import static org.assertj.core.api.Assertions.assertThat;

import dk.renlerix.library.spring.s4j.ldap.authorization.model.role.RoleHierarchy;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = TestHostApplication.class)
class ContextStartsTest {

    @Autowired RoleHierarchy hierarchy;

    @Test
    void libraryStartsInHost() {
        assertThat(hierarchy.getAdminRole()).isEqualTo(TestRole.ADMIN);
    }
}
