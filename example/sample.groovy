// A sample run through the example host: `jira` is the stand-in Jira (jira.standin.Host) with JMWE loaded.
jira.admin("admin")
jira.user("alice")

// J1: an admin sets JMWE's preferences; a plain user is refused
println "prefs as admin: " + jira.rest("admin", "POST", "/prefs/throwExceptions", "ALL").status
println "prefs as alice: " + jira.rest("alice", "POST", "/prefs/throwExceptions", "NONE").status
println "ConfigurePage throwExceptions: " + jira.action("admin", "JMWEConfigure", [:]).action.throwExceptions

// J7: a shared script created over REST shows on the SharedScripts page
jira.rest("admin", "POST", "/shared-scripts", [key: "greeting", code: "return 'hello'", description: "says hello"])
println "shared scripts: " + jira.action("admin", "JMWESharedScripts", [:]).action.sharedScripts*.name
println "GET /shared-scripts/greeting: " + jira.rest("admin", "GET", "/shared-scripts/greeting", null).json
