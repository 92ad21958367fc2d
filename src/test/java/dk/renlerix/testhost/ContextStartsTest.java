/*
 * Checks that the library starts inside the test host with the host's role enum, while the host's
 * own repositories keep working.
 */
package dk.renlerix.testhost;

import static org.assertj.core.api.Assertions.assertThat;

import dk.renlerix.library.spring.s4j.ldap.authorization.model.role.RoleHierarchy;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class ContextStartsTest extends HostTest {

    @Autowired RoleHierarchy hierarchy;
    @Autowired HostNoteRepository hostRepository;

    @Test
    void libraryStartsInHostAndKeepsTheHostsRepositories() {
        assertThat(hierarchy.getAdminRole()).isEqualTo(TestRole.ADMIN);
        // Saving and counting one note shows that the host's repository still works.
        hostRepository.save(new HostNote("kept"));
        assertThat(hostRepository.count()).isEqualTo(1);
    }
}
