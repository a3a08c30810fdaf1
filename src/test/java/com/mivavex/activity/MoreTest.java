package com.mivavex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.mivavex.host.Host;
import com.mivavex.standin.StandInServer;
import com.mivavex.standin.Store;
import com.mivavex.util.ShareData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MoreTest {
	private StandInServer server;
	private Store store;

	@Before
	public void setUp() {
		server = Host.start();
		store = server.store;
	}

	/** A fresh user who opens on the More tab after login. */
	private Store.User newUser(String nick) {
		String id = store.newId();
		Store.User user = store.newUser(id, "139" + String.format("%08d", Integer.parseInt(id)), "123456", nick, "101");
		user.model = "3";
		return user;
	}

	/** Logs in through the login screen and waits for the More tab to load. */
	private MoreActivity login(Store.User user) {
		Host.launch(LoginActivity.class);
		Host.type(R.id.userName, user.userName);
		Host.type(R.id.password, user.password);
		Host.click(R.id.login);
		Host.follow();
		Host.waitUntil("the More tab", () -> Host.tab() instanceof MoreActivity && text(R.id.goldRecordTv).length() > 0);
		return Host.tab();
	}

	private static String text(int id) {
		return ((TextView) Host.view(id)).getText().toString();
	}

	private Store.Talk talk(String userId, String parentId, String content) {
		Store.Talk t = new Store.Talk();
		t.id = "t" + store.newId();
		t.queId = "q1";
		t.parentId = parentId;
		t.userId = userId;
		t.nick = store.users.get(userId).nick;
		t.content = content;
		t.created = System.currentTimeMillis();
		store.talks.put(t.id, t);
		return t;
	}

	private Store.Message message(Store.User to, String title) {
		Store.Message m = new Store.Message();
		m.id = "m" + store.newId();
		m.type = "4";
		m.userId = to.id;
		m.title = title;
		m.msg = "证券市场基础知识";
		m.time = System.currentTimeMillis();
		store.messages.add(m);
		return m;
	}

	private int systemMessages() {
		int n = 0;
		for (Store.Message m : store.messages) {
			n += "3".equals(m.type) ? 1 : 0;
		}
		return n;
	}

	/** Job 1: nickname, coins, subject and the counts; switching the subject through TradeActivity. */
	@Test
	public void moreTabShowsTheAccountAndSwitchesTheSubject() {
		Store.User user = newUser("小李");
		user.gold = 7;
		Store.User other = newUser("小张");
		Store.Talk mine = talk(user.id, null, "为什么？");
		talk(other.id, mine.id, "因为……");
		talk(user.id, talk(other.id, null, "怎么算？").id, "这样算");
		message(user, "新回答");
		login(user);
		assertEquals("小李", text(R.id.userInfoTv));
		assertEquals("7 外快币", text(R.id.goldRecordTv));
		assertEquals("证券市场基础知识", text(R.id.selectTrade));
		assertEquals("新回答：1", text(R.id.myAskTv));
		assertEquals("新消息：" + systemMessages(), text(R.id.sysMsgTv));
		assertEquals("新消息：1", text(R.id.userMsgTv));

		Host.click(R.id.selectTrade);
		Activity trade = Host.follow();
		Host.waitUntil("the subjects", () -> ((ExpandableListView) trade.findViewById(R.id.tradeList)).getExpandableListAdapter() != null);
		ExpandableListView list = trade.findViewById(R.id.tradeList);
		list.getExpandableListAdapter().getChildView(0, 1, false, null, list).performClick();
		Host.settle();
		Host.waitUntil("the new subject", () -> text(R.id.selectTrade).equals("证券交易"));
		assertEquals("102", user.tradeNow);
		assertEquals(store.userTrade(user, store.subjects.get("102")).id, ShareData.getUserTradeId(Host.app()));
	}
}
