package ai.obrerel.app.data

/** An example task anyone can launch: the card's title and the prompt the run gets. */
data class DemoTask(val id: String = "", val title: String = "", val prompt: String = "")
