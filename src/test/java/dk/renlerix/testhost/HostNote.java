package dk.renlerix.testhost;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;

/** An entity of the host's own, to show the library leaves the host's JPA setup in place. */
@Entity
public class HostNote {
    @Id @GeneratedValue Long id;
    String text;

    protected HostNote() {
    }

    HostNote(String text) {
        this.text = text;
    }
}
