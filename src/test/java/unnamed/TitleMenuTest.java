package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.GameHarness.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class TitleMenuTest {
	@BeforeClass
	public static void boot() throws Exception {
		start();
	}

	@Test
	public void logosPassToTitleMenu() throws Exception {
		await(new Condition() {
			public boolean holds() throws Exception {
				return menuState() == 8;
			}
		}, 9000);
	}
}
