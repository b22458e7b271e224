// Stand-in for the WireGuard tunnel library's config, which is not served here.
package com.wireguard.config

import java.io.InputStream

class Config(val includedApplications: List<String>, val excludedApplications: List<String>) {
  companion object {
    // Keeps the interface's app rules; throws on text that is not a config.
    @JvmStatic
    fun parse(stream: InputStream): Config {
      var section = ""
      var hasInterface = false
      val rules = mapOf("includedapplications" to mutableListOf<String>(), "excludedapplications" to mutableListOf())
      stream.bufferedReader().forEachLine { raw ->
        val line = raw.substringBefore('#').trim()
        if (line.startsWith("[")) {
          section = line.lowercase()
          hasInterface = hasInterface || section == "[interface]"
        } else if (line.isNotEmpty()) {
          // Throws IllegalArgumentException; WireGuard's parser throws BadConfigException and also
          // checks keys.
          require(section != "" && '=' in line) { "Not a config line: $line" }
          val values = line.substringAfter('=').split(',').map { it.trim() }.filter { it.isNotEmpty() }
          if (section == "[interface]") rules[line.substringBefore('=').trim().lowercase()]?.addAll(values)
        }
      }
      require(hasInterface) { "No [Interface] section" }
      return Config(rules.getValue("includedapplications"), rules.getValue("excludedapplications"))
    }
  }
}
