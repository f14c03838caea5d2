/*
 * Echoes the optional keyword query parameter with the suffix _gsr at /ame/xxx/get; when the
 * parameter is missing, string concatenation yields "null_gsr".
 */
package com.rallavex.ame.web.controller;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/ame/xxx")
public class SqlDagAController {

    @GetMapping(value = "/get")
    public String list(@RequestParam(required = false) @PathVariable String keyword) {
        return keyword + "_gsr";
    }


}
