// Stands in for the app's server: the cloud code the Android client calls (getServerTime,
// getInboxCount, getInbox, sendSMSWithVerCode) and the upkeep it reads but never writes (InboxInfo
// rows and counts, Message.likesCount, NewsFeed rows of types 1-4, auto-approved friend
// requests). No SMS, mail or push leaves the machine; there is no push adapter, so none is sent.

const FRIENDSHIP_WAITING = 'tNaO9MyHXb'; // FriendshipStatus.WaitingForApproval
const FRIENDSHIP_ACCEPTED = 'JERkpVsOlc'; // FriendshipStatus.Accepted
const master = { useMasterKey: true };

const user = (objectId) => Parse.User.createWithoutData(objectId);

// As the grid's NEW filter lists them (UserService.getMessagesBySender "new").
function countNew(sender, receiver) {
	return new Parse.Query('MessageUsers')
		.equalTo('receiverUser', receiver)
		.equalTo('senderUserRef', sender)
		.notEqualTo('isDeleted', true)
		.doesNotExist('messageOpenedDate')
		.count(master);
}

// As the grid's READY filter lists them (UserService.getMessagesReadyBySender and
// MessagesGridView): waiting rows whose time has passed or whose message has the likes it waits
// for, once per MessageUsers row.
async function countReady(sender, receiver) {
	const byTime = new Parse.Query('MsgWaitingForReveal')
		.exists('maskRevealingTimestamp')
		.lessThan('maskRevealingTimestamp', Math.floor(Date.now() / 1000));
	const byLikes = new Parse.Query('MsgWaitingForReveal').exists('targetNumOfLikes');
	const rows = await Parse.Query.or(byTime, byLikes)
		.equalTo('receiverUser', receiver)
		.equalTo('senderUser', sender)
		.include('messageUser.message')
		.limit(1000)
		.find(master);
	const ready = new Set();
	for (const row of rows) {
		const messageUser = row.get('messageUser');
		if (!messageUser) {
			continue;
		}
		if (row.has('targetNumOfLikes')) {
			const message = messageUser.get('message');
			if (!message || (message.get('likesCount') || 0) < row.get('targetNumOfLikes')) {
				continue;
			}
		}
		ready.add(messageUser.id);
	}
	return ready.size;
}

// The InboxInfo row of a (sender, receiver) pair, found or made, with absolute counts and the
// newest lastMessageSentDate. Runs one at a time per pair, so no pair gets two rows.
const inboxQueue = new Map();
function refreshInbox(sender, receiver, sentDate) {
	const key = sender.id + ':' + receiver.id;
	const run = (inboxQueue.get(key) || Promise.resolve()).then(async () => {
		let info = await new Parse.Query('InboxInfo')
			.equalTo('senderUser', sender)
			.equalTo('receiverUser', receiver)
			.ascending('createdAt')
			.first(master);
		if (!info) {
			info = new Parse.Object('InboxInfo');
			info.set({ senderUser: sender, receiverUser: receiver, status: 1 });
		}
		const last = info.get('lastMessageSentDate');
		if (!last || (sentDate && sentDate > last)) {
			info.set('lastMessageSentDate', sentDate || new Date());
		}
		info.set('countNewMessages', await countNew(sender, receiver));
		info.set('countReadyMessages', await countReady(sender, receiver));
		await info.save(null, master);
	});
	const done = run.catch((e) => console.error('InboxInfo upkeep failed for ' + key + ':', e));
	inboxQueue.set(key, done);
	done.then(() => {
		if (inboxQueue.get(key) === done) {
			inboxQueue.delete(key);
		}
	});
	return done;
}

// NewsFeed rows for a like (types 1, 2) or a comment (types 3, 4), in the shape ActivityAdapter
// reads: the message's sender gets ownerType with messageRef only (it opens the sent message);
// every other receiver who has opened the message gets othersType with messageRef and their own
// MessageUsers row as messageUserRef.
async function addNewsFeed(message, actor, ownerType, othersType, commentText) {
	const rows = [];
	const add = (receiver, type, messageUser) => {
		const row = new Parse.Object('NewsFeed');
		row.set({ senderRef: actor, receiverRef: receiver, type, messageRef: message });
		if (messageUser) {
			row.set('messageUserRef', messageUser);
		}
		if (commentText !== undefined) {
			row.set('commentText', commentText);
		}
		rows.push(row);
	};
	const owner = message.get('senderUserRef');
	if (owner && owner.id !== actor.id) {
		add(owner, ownerType, null);
	}
	const others = await new Parse.Query('MessageUsers')
		.equalTo('message', message)
		.notEqualTo('receiverUser', actor)
		.notEqualTo('isDeleted', true)
		.exists('messageOpenedDate')
		.limit(1000)
		.find(master);
	for (const messageUser of others) {
		const receiver = messageUser.get('receiverUser');
		if (receiver && (!owner || receiver.id !== owner.id)) {
			add(receiver, othersType, messageUser);
		}
	}
	await Parse.Object.saveAll(rows, master);
}

Parse.Cloud.define('getServerTime', () => String(Date.now()));

Parse.Cloud.define('getInboxCount', async (request) => {
	const sender = user(request.params.senderUser);
	const receiver = user(request.params.receiverUser);
	return [await countNew(sender, receiver), await countReady(sender, receiver)];
});

Parse.Cloud.define('getInbox', async (request) => {
	const receiver = user(request.params.receiverUser);
	const query = () => new Parse.Query('InboxInfo')
		.equalTo('receiverUser', receiver)
		.include('senderUser')
		.descending('lastMessageSentDate')
		.limit(1000);
	// Ready counts change with the clock too, so they are brought up to date first.
	for (const info of await query().find(master)) {
		if (info.get('senderUser')) {
			await refreshInbox(info.get('senderUser'), receiver, null);
		}
	}
	return query().find(master);
});

Parse.Cloud.define('sendSMSWithVerCode', async (request) => {
	if (!request.user) {
		throw new Parse.Error(Parse.Error.INVALID_SESSION_TOKEN, 'sign in first');
	}
	const code = String(1000 + Math.floor(Math.random() * 9000));
	const me = user(request.user.id);
	me.set('phoneNumberVerificationCode', code);
	await me.save(null, master);
	console.log('[sms] not sent, to ' + request.params.toNumber + ': verification code ' + code);
	return 'sent';
});

Parse.Cloud.afterSave('MessageUsers', async (request) => {
	const row = request.object;
	const sender = row.get('senderUserRef');
	const receiver = row.get('receiverUser');
	if (sender && receiver) {
		await refreshInbox(sender, receiver, request.original ? null : row.createdAt);
	}
});

async function onWaitingRowChange(request) {
	const sender = request.object.get('senderUser');
	const receiver = request.object.get('receiverUser');
	if (sender && receiver) {
		await refreshInbox(sender, receiver, null);
	}
}
Parse.Cloud.afterSave('MsgWaitingForReveal', onWaitingRowChange);
Parse.Cloud.afterDelete('MsgWaitingForReveal', onWaitingRowChange);

Parse.Cloud.afterSave('Likes', async (request) => {
	if (request.original) {
		return;
	}
	// Read through fresh queries: fetching request.object's pointers would send them back in the
	// save's response.
	const liker = request.object.get('user');
	const messageUserRef = request.object.get('messageUser');
	if (!liker || !messageUserRef) {
		return;
	}
	const messageUser = await new Parse.Query('MessageUsers').include('message').get(messageUserRef.id, master);
	const message = messageUser.get('message');
	if (!message) {
		return;
	}
	const rowsOfMessage = new Parse.Query('MessageUsers').equalTo('message', message);
	message.set('likesCount', await new Parse.Query('Likes').matchesQuery('messageUser', rowsOfMessage).count(master));
	await message.save(null, master);
	await addNewsFeed(message, liker, 1, 2);
	// Likes-triggered reveals may now be ready.
	const waiting = await new Parse.Query('MsgWaitingForReveal').equalTo('messageID', message.id).limit(1000).find(master);
	for (const row of waiting) {
		if (row.get('senderUser') && row.get('receiverUser')) {
			await refreshInbox(row.get('senderUser'), row.get('receiverUser'), null);
		}
	}
});

Parse.Cloud.afterSave('Comments', async (request) => {
	if (request.original) {
		return;
	}
	const sender = request.object.get('sender');
	const messageRef = request.object.get('message');
	if (!sender || !messageRef) {
		return;
	}
	const message = await new Parse.Query('Message').get(messageRef.id, master);
	await addNewsFeed(message, sender, 3, 4, request.object.get('text'));
});

// A friend request to a user whose PushPrefs.autoApproveFriends is true is accepted at once
// (the client then writes the NewsFeed type 9 itself, UserService.createFriendship2).
Parse.Cloud.beforeSave('Friendship', async (request) => {
	const friendship = request.object;
	const status = friendship.get('statusRef');
	const addressee = friendship.get('userRelatedRef');
	if (!friendship.dirty('statusRef') || !status || status.id !== FRIENDSHIP_WAITING || !addressee) {
		return;
	}
	const prefs = await new Parse.Query('PushPrefs').equalTo('userRef', addressee).first(master);
	if (prefs && prefs.get('autoApproveFriends')) {
		friendship.set('statusRef', Parse.Object.fromJSON({ __type: 'Pointer', className: 'FriendshipStatus', objectId: FRIENDSHIP_ACCEPTED }));
	}
});
