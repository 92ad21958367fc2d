/*
 * Serves GET /demo as plain text, listing for the logged-in caller the outcome of each guarded
 * DemoService call in a fixed order, one line per call.
 */
package dk.renlerix.example;

import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.springframework.security.access.AccessDeniedException;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/** GET /demo lists, for the logged-in user, what each annotated method of DemoService lets through. */
@RestController
public class DemoController {

    private final DemoService demo;

    public DemoController(DemoService demo) {
        this.demo = demo;
    }

    @GetMapping(value = "/demo", produces = "text/plain")
    public String demo() {
        List<Supplier<String>> calls = List.of(demo::user, demo::role, demo::anyRole, demo::allRoles,
                demo::explicitRole, demo::explicitAnyRole, demo::explicitAllRoles, demo::admin,
                demo::childAdmin, demo::explicitRoleBelow);
        // The joiner adds a trailing newline, so two calls give "allowed: RequiresUser\ndenied:
        // ...\n".
        return calls.stream().map(DemoController::outcome).collect(Collectors.joining("\n", "", "\n"));
    }

    private static String outcome(Supplier<String> call) {
        try {
            return "allowed: " + call.get();
        } catch (AccessDeniedException e) {
            // Two spaces pad "denied:" to the nine characters of "allowed: ". Exceptions other
            // than AccessDeniedException are not caught and fail the whole request.
            return "denied:  " + e.getMessage();
        }
    }
}
