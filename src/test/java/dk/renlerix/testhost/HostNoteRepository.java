/*
 * Spring Data JPA repository for the host's own HostNote entity, keyed by Long.
 */
package dk.renlerix.testhost;

import org.springframework.data.jpa.repository.JpaRepository;

public interface HostNoteRepository extends JpaRepository<HostNote, Long> {
}
