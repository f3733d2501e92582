/*
 * Maps the /admin path to the view named test, which the configured view resolver renders.
 */
package recharge.lzt.controller;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class TestController {
    @RequestMapping("/admin")
    public String test() {
        return "test";
    }
}
